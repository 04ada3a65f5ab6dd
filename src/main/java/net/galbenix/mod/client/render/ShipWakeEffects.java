package net.galbenix.mod.client.render;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.entity.BlimpEntity;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Client-side foam wake particles for moving water ships: streams trailing
 * along the hull outline at the waterline, plus splashes just ahead of the bow.
 */
public final class ShipWakeEffects {
	private ShipWakeEffects() {}

	private static final Map<ShipEntity, Vec3> PREV_CENTRE = new WeakHashMap<>();

	/** Below this horizontal distance per tick, the ship is treated as stationary. */
	private static final double MIN_SPEED_PER_TICK = 0.06;
	/** Particles fire only within this distance of the local player. */
	private static final double MAX_RENDER_DIST = 80.0;

	/** Particle used for the foam. */
	private static final ParticleOptions FOAM = ParticleTypes.CLOUD;

	/** Per-sample spawn chance. */
	private static final float FOAM_SPAWN_CHANCE = 0.7f;

	public static void tick(Minecraft client, ShipEntity ship) {
		ClientLevel level = client.level;
		if (level == null || client.player == null) return;
		// Only water-going hulls leave a wake.
		if (ship instanceof BlimpEntity || ship.getShipMode() != ShipMode.WATER) {
			PREV_CENTRE.remove(ship);
			return;
		}

		AABB lb = ship.getLocalCollisionBox();
		if (lb == null) {
			PREV_CENTRE.remove(ship);
			return;
		}
		int surfaceYInt = ship.getAssemblyFluidSurfaceY();
		if (surfaceYInt == Integer.MIN_VALUE) {
			PREV_CENTRE.remove(ship);
			return;
		}

		// Centre of the local collision-box footprint.
		Vec3 localCentre = new Vec3(
			(lb.minX + lb.maxX) / 2.0,
			lb.minY,
			(lb.minZ + lb.maxZ) / 2.0);

		var pose = ship.currentPose();
		Vec3 worldCentre = pose.toWorld(localCentre);
		// Particles sit 0.9 above the fluid surface block.
		double surfaceY = surfaceYInt + 0.9;
		Vec3 centre = new Vec3(worldCentre.x, surfaceY, worldCentre.z);

		Vec3 prev = PREV_CENTRE.put(ship, centre);
		if (prev == null) return;
		double dx = centre.x - prev.x;
		double dz = centre.z - prev.z;
		double speed = Math.sqrt(dx * dx + dz * dz);
		if (speed < MIN_SPEED_PER_TICK || !ship.isMoving()) return;
		if (client.player.distanceToSqr(centre.x, centre.y, centre.z)
			> MAX_RENDER_DIST * MAX_RENDER_DIST) return;

		// Forward dir (world XZ, unit).
		double inv = 1.0 / speed;
		double fx = dx * inv;
		double fz = dz * inv;
		// Lateral direction = forward rotated +90°: (fx,fz) → (-fz, fx).
		double px = -fz, pz = fx;

		// Half-beam for lateral attenuation of the particle velocity.
		double lenX = lb.maxX - lb.minX;
		double lenZ = lb.maxZ - lb.minZ;
		double halfBeam = Math.max(0.5, Math.min(lenX, lenZ) / 2.0);

		int waterlineRelY = (int) Math.round(surfaceY - ship.getY());
		HullOutline outline = getOutline(ship, waterlineRelY);
		if (outline == null) return;

		// Rotate the forward direction into the ship's local frame to pick the bow axis.
		double lfX = fx * pose.cos() + fz * pose.sin();
		double lfZ = -fx * pose.sin() + fz * pose.cos();
		boolean alongZ = Math.abs(lfZ) >= Math.abs(lfX);
		boolean positive = alongZ ? lfZ > 0 : lfX > 0;

		RandomSource rng = level.getRandom();
		double[] bowFirst = null, bowLast = null;

		int n = alongZ ? outline.maxZByX.length : outline.maxXByZ.length;
		for (int k = 0; k < n; k++) {
			// Stern (a) and bow (b) local coordinates of this outline column;
			// the lateral coordinate is jittered within the column.
			double aLx, aLz, bLx, bLz;
			if (alongZ) {
				if (outline.maxZByX[k] == Integer.MIN_VALUE) continue;
				double pc = outline.minX + k + 0.5 + (rng.nextDouble() - 0.5);
				double bz = positive ? outline.maxZByX[k] + 1 : outline.minZByX[k];
				double sz = positive ? outline.minZByX[k]     : outline.maxZByX[k] + 1;
				aLx = pc; aLz = sz;
				bLx = pc; bLz = bz;
			} else {
				if (outline.maxXByZ[k] == Integer.MIN_VALUE) continue;
				double pc = outline.minZ + k + 0.5 + (rng.nextDouble() - 0.5);
				double bx = positive ? outline.maxXByZ[k] + 1 : outline.minXByZ[k];
				double sx = positive ? outline.minXByZ[k]     : outline.maxXByZ[k] + 1;
				aLx = sx; aLz = pc;
				bLx = bx; bLz = pc;
			}

			Vec3 sw = pose.toWorld(new Vec3(aLx, 0.0, aLz));

			// Lateral offset from the centre, normalised by the half-beam.
			double lat = (sw.x - centre.x) * px + (sw.z - centre.z) * pz;
			double t = Math.max(-1.0, Math.min(1.0, lat / halfBeam));

			// Drift backwards, faster towards the sides, with a gentle outward push.
			double back = 0.025 + 0.10 * Math.abs(t);
			double out  = 0.02 * t;

			if (rng.nextFloat() < FOAM_SPAWN_CHANCE) {
				level.addParticle(FOAM, true, false, sw.x, surfaceY, sw.z,
					-fx * back + px * out, 0.0, -fz * back + pz * out);
			}

			double[] bow = new double[]{bLx, bLz};
			if (bowFirst == null) bowFirst = bow;
			bowLast = bow;
		}

		// Bow splashes: one at each end of the bow-endpoint run, just ahead
		// of the bow, pushed forward and outward.
		for (double[] bp : new double[][]{ bowFirst, bowLast }) {
			if (bp == null) continue;
			Vec3 bw = pose.toWorld(new Vec3(bp[0], 0.0, bp[1]));
			double bx = bw.x + fx * 1.0;
			double bz = bw.z + fz * 1.0;
			double side = ((bw.x - centre.x) * px + (bw.z - centre.z) * pz) >= 0 ? 1.0 : -1.0;
			if (rng.nextFloat() < FOAM_SPAWN_CHANCE) {
				level.addParticle(FOAM, true, false, bx, surfaceY, bz,
					fx * 0.03 + px * 0.05 * side, 0.0, fz * 0.03 + pz * 0.05 * side);
			}
		}
	}

	/* ------------------------------------------------------------------ */
	/*  Outline cache                                                     */
	/* ------------------------------------------------------------------ */

	private static final Map<ShipEntity, HullOutline> OUTLINES = new WeakHashMap<>();

	/** Water-wake outline includes a one-block band above the waterline. */
	private static final int WAKE_BAND_ABOVE = 1;

	private static HullOutline getOutline(ShipEntity ship, int waterlineRelY) {
		int n = ship.getShipBlocks().size();
		HullOutline o = OUTLINES.get(ship);
		if (o == null || o.blockCount != n || o.waterlineRelY != waterlineRelY) {
			o = buildOutline(ship, n, waterlineRelY);
			if (o != null) OUTLINES.put(ship, o);
		}
		return o;
	}

	private static HullOutline buildOutline(ShipEntity ship, int blockCount, int waterlineRelY) {
		List<StoredBlock> blocks = ship.getShipBlocks();
		if (blocks.isEmpty()) return null;
		// Top of the band: the waterline plus WAKE_BAND_ABOVE blocks.
		int bandTop = waterlineRelY + WAKE_BAND_ABOVE;
		// If any block lies at or below bandTop, only those blocks form the
		// outline; otherwise every block is used.
		boolean anyWet = false;
		for (StoredBlock sb : blocks) {
			if (sb.relativePos().getY() <= bandTop) { anyWet = true; break; }
		}
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
		int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
		for (StoredBlock sb : blocks) {
			BlockPos r = sb.relativePos();
			if (anyWet && r.getY() > bandTop) continue;
			minX = Math.min(minX, r.getX());
			maxX = Math.max(maxX, r.getX());
			minZ = Math.min(minZ, r.getZ());
			maxZ = Math.max(maxZ, r.getZ());
		}
		int nx = maxX - minX + 1;
		int nz = maxZ - minZ + 1;
		int[] minZByX = new int[nx];
		int[] maxZByX = new int[nx];
		int[] minXByZ = new int[nz];
		int[] maxXByZ = new int[nz];
		Arrays.fill(minZByX, Integer.MAX_VALUE);
		Arrays.fill(maxZByX, Integer.MIN_VALUE);
		Arrays.fill(minXByZ, Integer.MAX_VALUE);
		Arrays.fill(maxXByZ, Integer.MIN_VALUE);
		for (StoredBlock sb : blocks) {
			BlockPos r = sb.relativePos();
			if (anyWet && r.getY() > bandTop) continue;
			int xi = r.getX() - minX;
			int zi = r.getZ() - minZ;
			if (r.getZ() < minZByX[xi]) minZByX[xi] = r.getZ();
			if (r.getZ() > maxZByX[xi]) maxZByX[xi] = r.getZ();
			if (r.getX() < minXByZ[zi]) minXByZ[zi] = r.getX();
			if (r.getX() > maxXByZ[zi]) maxXByZ[zi] = r.getX();
		}
		return new HullOutline(blockCount, waterlineRelY, minX, minZ,
			minZByX, maxZByX, minXByZ, maxXByZ);
	}

	private static final class HullOutline {
		final int blockCount;
		final int waterlineRelY;
		final int minX, minZ;
		final int[] minZByX, maxZByX, minXByZ, maxXByZ;
		HullOutline(int blockCount, int waterlineRelY,
			int minX, int minZ,
			int[] minZByX, int[] maxZByX, int[] minXByZ, int[] maxXByZ) {
			this.blockCount = blockCount;
			this.waterlineRelY = waterlineRelY;
			this.minX = minX;
			this.minZ = minZ;
			this.minZByX = minZByX;
			this.maxZByX = maxZByX;
			this.minXByZ = minXByZ;
			this.maxXByZ = maxXByZ;
		}
	}
}
