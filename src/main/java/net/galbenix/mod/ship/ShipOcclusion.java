package net.galbenix.mod.ship;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.entity.ShipEntity;

/**
 * Sight-line occlusion by ships: checks the blocks of every ship near a
 * segment so nothing can be seen through hull or deck walls.
 */
public final class ShipOcclusion {

	private ShipOcclusion() {}

	/**
	 * @return true if the world-space sight line {@code eye → tgt} crosses any
	 *     occluder block of any {@link ShipEntity} near that line.
	 */
	public static boolean segmentBlockedByAnyShip(Level level, Vec3 eye, Vec3 tgt) {
		// Inflating gives a segment along one axis a real volume and catches ships whose hull sits
		// just beside the line.
		AABB box = new AABB(eye, tgt).inflate(1.0);
		List<ShipEntity> ships = level.getEntitiesOfClass(ShipEntity.class, box);
		if (ships.isEmpty()) {
			return false;
		}
		for (ShipEntity ship : ships) {
			if (ship.isRemoved()) {
				continue;
			}
			ShipEntity.ShipPose pose = ship.currentPose();
			// Both endpoints move into the ship's local frame, so the march walks the ship's own
			// block grid whatever its rotation or position.
			if (marchHits(ship, pose.toLocal(eye), pose.toLocal(tgt))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Axis-DDA march through whole-block cells between two ship-local points,
	 * ending at the first cell where {@link ShipEntity#occludesSightAt} is
	 * true. Bounded step count so a pathological ray can't hang the server
	 * thread.
	 */
	private static boolean marchHits(ShipEntity ship, Vec3 start, Vec3 end) {
		double dx = end.x - start.x;
		double dy = end.y - start.y;
		double dz = end.z - start.z;
		int ix = Mth.floor(start.x);
		int iy = Mth.floor(start.y);
		int iz = Mth.floor(start.z);
		int ex = Mth.floor(end.x);
		int ey = Mth.floor(end.y);
		int ez = Mth.floor(end.z);
		int sx = (int) Math.signum(dx);
		int sy = (int) Math.signum(dy);
		int sz = (int) Math.signum(dz);
		// An axis the segment doesn't move along gets an infinite step, so the march never picks
		// it.
		double tdx = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
		double tdy = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
		double tdz = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
		// tm* is the fraction of the segment at the first crossing of that axis's cell boundary.
		// Example: start.x 2.3, dx +4 gives tdx 0.25 and tmx (3 - 2.3) * 0.25 = 0.175.
		double tmx = tdx == Double.POSITIVE_INFINITY ? tdx
			: (sx > 0 ? ix + 1 - start.x : start.x - ix) * tdx;
		double tmy = tdy == Double.POSITIVE_INFINITY ? tdy
			: (sy > 0 ? iy + 1 - start.y : start.y - iy) * tdy;
		double tmz = tdz == Double.POSITIVE_INFINITY ? tdz
			: (sz > 0 ? iz + 1 - start.z : start.z - iz) * tdz;
		BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
		// After 512 cells the march gives up and reports the line as unblocked.
		for (int guard = 0; guard < 512; guard++) {
			cell.set(ix, iy, iz);
			// The start cell is tested first, so an eye inside an occluding block counts as
			// blocked. The end cell is tested before the stop check below.
			if (ship.occludesSightAt(cell)) {
				return true;
			}
			if (ix == ex && iy == ey && iz == ez) {
				return false;
			}
			// Ties step x first, then y. On an exact corner crossing the march visits a side
			// neighbour, never jumping diagonally.
			if (tmx <= tmy && tmx <= tmz) {
				ix += sx;
				tmx += tdx;
			} else if (tmy <= tmz) {
				iy += sy;
				tmy += tdy;
			} else {
				iz += sz;
				tmz += tdz;
			}
		}
		return false;
	}
}
