package net.galbenix.mod.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

// Carves fluid out of the ship's volume, places light blocks for luminant ship blocks,
// and restores the world once the ship has moved on.
public class ShipEntity extends Entity {
	/** The blocks that make up this ship. */
	protected List<StoredBlock> shipBlocks = new ArrayList<>();

	/** Bounding box in entity-local coordinates (before heading rotation). */
	protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);

	/** Set of relative positions for quick collision checks. */
	private Set<BlockPos> shipRelativePositions = new HashSet<>();

	/** Relative position → index into shipBlocks. */
	private final Map<BlockPos, Integer> relPosToBlockIndex = new HashMap<>();

	/** Carve scan positions sorted by relative Y ascending, so the scan can stop early. */
	private final List<BlockPos> carveScanByY = new ArrayList<>();

	/** Cached maximum relative Y among luminant positions. */
	private int maxLuminantRelY = Integer.MIN_VALUE;

	/** Current heading of the ship, in degrees. */
	protected float heading;

	/** The heading stored in the schematic (original orientation when captured). */
	private float originalHeading = 0f;


	private ShipMode shipMode = ShipMode.WATER;

	/** Y level of the fluid surface. */
	protected double waterLevel = 0;

	private boolean hasLuminantBlocks = false;

	/** Copy of the previous carve, used to detect the trail left behind. */
	private final HashMap<BlockPos, BlockState> previousCarvedBuffer = new HashMap<>();

	/** Reused flood-fill buffers for the interior carve. */
	private final ArrayDeque<BlockPos> carveBfsQueue = new ArrayDeque<>();
	private final HashSet<BlockPos> carveBfsVisited = new HashSet<>();

	/**
	 * World position → the state it held before carving. Restoring writes
	 * this state back directly.
	 */
	private final Map<BlockPos, BlockState> carvedWaterPositions = new HashMap<>();

	/**
	 * All world positions we placed a light block at. Tracked separately
	 * from carvedWaterPositions so each light can be reconciled against
	 * current world content later.
	 */
	private final Set<BlockPos> placedLightPositions = new HashSet<>();

	// =====================================================================
	// Dirty-check skip fields
	// =====================================================================

	private double lastRestoreCarveX = Double.NaN, lastRestoreCarveY = Double.NaN, lastRestoreCarveZ = Double.NaN;
	private float lastRestoreCarveHeading = Float.NaN;
	private int lastRestoreCarveSize = -1;

	private double lastCarveTrailX = Double.NaN, lastCarveTrailY = Double.NaN, lastCarveTrailZ = Double.NaN;
	private float lastCarveTrailHeading = Float.NaN;
	private int lastCarveTrailPrevSize = -1, lastCarveTrailCurSize = -1;

	// Full-carve dirty-skip: when nothing about the ship changed and we already
	// carved this position/heading, don't rescan the ~full hull footprint.
	private double lastFullCarveX = Double.NaN, lastFullCarveY = Double.NaN, lastFullCarveZ = Double.NaN;
	private float lastFullCarveHeading = Float.NaN;
	private int lastFullCarveHullSize = -1;
	private int lastFullCarveTick;

	/**
	 * Rebuilds carvedWaterPositions from scratch on each call: hull scan, neighbor lights,
	 * interior flood-fill, then trail cleanup of what the last carve held but this one does not.
	 * Each later pass reads the entries the earlier ones added, so their order matters.
	 */
	protected void carveWater(ServerLevel world) {
		if (shipRelativePositions.isEmpty()) return;

		// Full-carve dirty-skip: if the ship identity + position + heading haven't
		// changed since our last carve and fewer than 4 ticks have passed, every
		// carvedWaterPositions entry is still valid. Skip the hull scan + floor scan.
		double cwx = getX(), cwy = getY(), cwz = getZ();
		// The NaN and -1 starting values never compare equal, so the first call always carves.
		// Even a ship that has not moved is rescanned every 4 ticks, so fluid that flowed back
		// into the hull is caught.
		if (cwx == lastFullCarveX && cwy == lastFullCarveY && cwz == lastFullCarveZ
			&& heading == lastFullCarveHeading
			&& shipRelativePositions.size() == lastFullCarveHullSize
			&& (tickCount - lastFullCarveTick) < 4) {
			return;
		}
		lastFullCarveX = cwx; lastFullCarveY = cwy; lastFullCarveZ = cwz;
		lastFullCarveHeading = heading;
		lastFullCarveHullSize = shipRelativePositions.size();
		lastFullCarveTick = tickCount;

		final Block carveBlock = getFluidBlock();
		final BlockState CARVE_STATE = carveBlock.defaultBlockState();

		final Map<BlockPos, Integer> relPosToIndex = relPosToBlockIndex;

		// Reuse the buffer: previous carves become the "to restore" list
		// for this tick (trail detection), current carves get a fresh map.
		previousCarvedBuffer.clear();
		// Copy before clearing: the originals recorded last time are looked up through
		// previousCarved below. Any position not re-added this call becomes trail.
		previousCarvedBuffer.putAll(carvedWaterPositions);
		final Map<BlockPos, BlockState> previousCarved = previousCarvedBuffer;
		carvedWaterPositions.clear();

		int fpMinX = Integer.MAX_VALUE, fpMinY = Integer.MAX_VALUE, fpMinZ = Integer.MAX_VALUE;
		int fpMaxX = Integer.MIN_VALUE, fpMaxY = Integer.MIN_VALUE, fpMaxZ = Integer.MIN_VALUE;

		// Hoist rotation trig out of the scan loop — identical for every relPos.
		final float headingDelta = heading - originalHeading;
		// rad is kept for the inverse rotations in the flood-fill and trail passes.
		final float rad = (float) Math.toRadians(headingDelta);
		final double cos = rotationCos();
		final double sin = rotationSin();

		// This assumes carveScanByY holds at least one position whenever shipRelativePositions is
		// non-empty; an empty list throws here. The ceiling starts at the lowest scanned row.
		int fluidCeiling = carveScanByY.get(0).getY();
		for (BlockPos relPos : carveScanByY) {
			int relY = relPos.getY();
			// The list is sorted by Y, so once a row is more than 6 above the highest row where
			// fluid was found and above every luminant row, no later row can need work. Example:
			// fluid found up to relY 2 and maxLuminantRelY 5, so the scan stops at relY 9.
			if (relY - fluidCeiling > 6 && relY > maxLuminantRelY) break;
			// Y-axis rotation only — skip Y coordinate
			double rotX = relPos.getX() * cos - relPos.getZ() * sin;
			double rotZ = relPos.getX() * sin + relPos.getZ() * cos;
			// floor rather than a plain cast, so negative coordinates round down: -0.5 gives -1,
			// not 0.
			int worldX = (int) Math.floor(getX() + rotX);
			int worldY = (int) Math.floor(getY() + relPos.getY());
			int worldZ = (int) Math.floor(getZ() + rotZ);
			BlockPos worldPos = new BlockPos(worldX, worldY, worldZ);

			if (worldX < fpMinX) fpMinX = worldX;
			if (worldY < fpMinY) fpMinY = worldY;
			if (worldZ < fpMinZ) fpMinZ = worldZ;
			if (worldX > fpMaxX) fpMaxX = worldX;
			if (worldY > fpMaxY) fpMaxY = worldY;
			if (worldZ > fpMaxZ) fpMaxZ = worldZ;

			BlockState state = world.getBlockState(worldPos);

			// All entity blocks: carve fluid to AIR
			// EXCEPT luminant blocks: set to Blocks.LIGHT
			Integer idxForLight = relPosToIndex.get(relPos);
			// Scan positions that are not ship blocks get light level 0 and are only cleared of
			// fluid.
			int lightLevel = (idxForLight != null)
					? shipBlocks.get(idxForLight).blockState().getLightEmission()
					: 0;

			if (!state.is(carveBlock)) {
				// Not our carve block: only act on AIR / LIGHT / previously-touched
				// or replaceable positions.
				BlockState prev = previousCarved.get(worldPos);
				// A position carved last time that is still air or our light keeps its first
				// recorded original, so a restore writes the real pre-carve state back rather than
				// air.
				if (prev != null && (state.isAir() || state.is(Blocks.LIGHT))) {
					carvedWaterPositions.put(worldPos, prev);
				}
				// LightBlock.LEVEL only accepts 0 to 15, hence the clamp.
				if (lightLevel > 0 && (state.isAir() || state.canBeReplaced())) {
					var light = Blocks.LIGHT.defaultBlockState()
							.setValue(LightBlock.LEVEL, Math.min(15, lightLevel))
							.setValue(LightBlock.WATERLOGGED, false);
					// Flag 2 sends the change to clients without neighbor updates. Skipping the
					// write when the state is already equal avoids redundant block updates.
					if (!state.equals(light)) world.setBlock(worldPos, light, 2);
					// When previousCarved has no entry, the state seen now is taken as the
					// original.
					BlockState original = previousCarved.getOrDefault(worldPos, state);
					// If state was already our Light placement, the correct pre-state is air
					carvedWaterPositions.put(worldPos,
						original.is(Blocks.LIGHT) ? Blocks.AIR.defaultBlockState() : original);
					placedLightPositions.add(worldPos);
				}
				// else: solid block at our position — leave it
				continue;
			}

			if (relY > fluidCeiling) fluidCeiling = relY;

			// Fluid at a hull position: replace it with air or a light block.
			BlockState replacement = (lightLevel > 0)
					? Blocks.LIGHT.defaultBlockState()
						.setValue(LightBlock.LEVEL, Math.min(15, lightLevel))
						.setValue(LightBlock.WATERLOGGED, false)
					: Blocks.AIR.defaultBlockState();
			if (!state.equals(replacement)) {
				world.setBlock(worldPos, replacement, 2);
			}
			if (lightLevel > 0) placedLightPositions.add(worldPos);
			// The fluid state is stored as the original, so a restore refills the cell.
			carvedWaterPositions.put(worldPos, state);
		}

		// Runs after the hull scan so containsKey skips cells the hull pass already owns. Each of
		// the six faces gets a light one level dimmer, e.g. emission 14 gives neighbors 13.
		// Emission 1 or 0 is skipped because its neighbors would get level 0.
		if (hasLuminantBlocks) {
			for (int i = 0; i < shipBlocks.size(); i++) {
				StoredBlock sb = shipBlocks.get(i);
				int lum = sb.blockState().getLightEmission();
				if (lum <= 1) continue;
				BlockPos relPos = sb.relativePos();
				double rotX = relPos.getX() * cos - relPos.getZ() * sin;
				double rotZ = relPos.getX() * sin + relPos.getZ() * cos;
				int sx = (int) Math.floor(getX() + rotX);
				int sy = (int) Math.floor(getY() + relPos.getY());
				int sz = (int) Math.floor(getZ() + rotZ);
				var neighborLight = Blocks.LIGHT.defaultBlockState()
						.setValue(LightBlock.LEVEL, lum - 1)
						.setValue(LightBlock.WATERLOGGED, false);
				for (Direction dir : Direction.values()) {
					BlockPos nPos = new BlockPos(
						sx + dir.getStepX(), sy + dir.getStepY(), sz + dir.getStepZ());
					if (carvedWaterPositions.containsKey(nPos)) continue;
					var nState = world.getBlockState(nPos);
					boolean replaceable = nState.isAir()
						|| nState.is(carveBlock)
						|| nState.is(Blocks.LIGHT)
						|| nState.canBeReplaced();
					if (!replaceable) continue;
					if (!nState.equals(neighborLight)) {
						world.setBlock(nPos, neighborLight, 2);
					}
					// If nState was already our Light placement, the correct original is air
					BlockState origN = previousCarved.getOrDefault(nPos, nState);
					carvedWaterPositions.put(nPos,
						origN.is(Blocks.LIGHT) ? Blocks.AIR.defaultBlockState() : origN);
					// Track for reconciliation — otherwise these orphaned
					// neighbor lights leak once the source light moves away.
					placedLightPositions.add(nPos);
				}
			}
		}

		// The bounds were widened only if the scan visited at least one position.
		if (fpMinX != Integer.MAX_VALUE) {
			int shipFloorY = (int) Math.floor(getY());
			double cosInv = Math.cos(-rad);
			double sinInv = Math.sin(-rad);
			// BFS flood-fill: discover enclosed interior air connected to seed
			// positions without scanning the full volume
			carveBfsQueue.clear();
			// Every carved cell, neighbor lights included, seeds the fill. It spreads only
			// horizontally, so each layer is filled within itself.
			carveBfsQueue.addAll(carvedWaterPositions.keySet());
			carveBfsVisited.clear();
			carveBfsVisited.addAll(carvedWaterPositions.keySet());
			ArrayDeque<BlockPos> queue = carveBfsQueue;
			HashSet<BlockPos> visited = carveBfsVisited;
			final Direction[] horizontalDirs = {
				Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
			};

			while (!queue.isEmpty()) {
				BlockPos carved = queue.poll();
				for (Direction dir : horizontalDirs) {
					BlockPos worldPos = carved.relative(dir);
					// add returns false for a position already seen, so each cell is examined at
					// most once.
					if (!visited.add(worldPos)) continue;
					if (carvedWaterPositions.containsKey(worldPos)) continue;

					// Check if this position maps to a ship interior block
					double cx = worldPos.getX() + 0.5 - getX();
					double cz = worldPos.getZ() + 0.5 - getZ();
					double lx = cx * cosInv - cz * sinInv;
					double lz = cx * sinInv + cz * cosInv;
					BlockPos relPos = new BlockPos(
						(int) Math.floor(lx),
						worldPos.getY() - shipFloorY,
						(int) Math.floor(lz)
					);
					if (!shipRelativePositions.contains(relPos)) continue;

					BlockState current = world.getBlockState(worldPos);
					if (current.is(carveBlock)) {
						// Fluid inside the hull: carve it out
						world.setBlock(worldPos, Blocks.AIR.defaultBlockState(), 2);
						// The fluid state is recorded as the original so a restore refills this
						// interior cell.
						carvedWaterPositions.put(worldPos, CARVE_STATE);
						queue.add(worldPos);
					} else if (current.isAir() || current.is(Blocks.LIGHT)) {
						BlockState prevOriginal = previousCarved.get(worldPos);
						// A light never counts as an original: a cell first seen as our own light
						// restores to air.
						carvedWaterPositions.put(worldPos,
							prevOriginal != null && !prevOriginal.is(Blocks.LIGHT)
								? prevOriginal : Blocks.AIR.defaultBlockState());
						queue.add(worldPos);
					}
				}
			}
		}

		// ---- Trail cleanup: positions carved last time but not this time ----
		double sx = getX(), sy = getY(), sz = getZ();
		// The last-pass values are saved only at the end, after a full pass. This skip runs after
		// the carve above, so carvedWaterPositions is still up to date.
		if (sx == lastCarveTrailX && sy == lastCarveTrailY && sz == lastCarveTrailZ
				&& heading == lastCarveTrailHeading
				&& previousCarved.size() == lastCarveTrailPrevSize
				&& carvedWaterPositions.size() == lastCarveTrailCurSize) {
			return;
		}

		double cosInv = Math.cos(-rad);
		double sinInv = Math.sin(-rad);
		int shipFloorY = (int) Math.floor(getY());
		for (var entry : previousCarved.entrySet()) {
			BlockPos trailPos = entry.getKey();
			if (carvedWaterPositions.containsKey(trailPos)) continue;

			BlockState originalState = entry.getValue();
			// Inverse-rotate to check if position is inside current AABB
			double cxLocal = trailPos.getX() + 0.5 - getX();
			double czLocal = trailPos.getZ() + 0.5 - getZ();
			double lx = cxLocal * cosInv - czLocal * sinInv;
			double lz = cxLocal * sinInv + czLocal * cosInv;
			int relX = (int) Math.floor(lx);
			int relY = trailPos.getY() - shipFloorY;
			int relZ = (int) Math.floor(lz);

			// Tested against the unrotated local AABB, not the hull set: trail cells within the
			// ship's bounds are cleared to air and never refilled.
			boolean insideLocal = relX >= localCollisionBox.minX && relX < localCollisionBox.maxX
					&& relY >= localCollisionBox.minY && relY < localCollisionBox.maxY
					&& relZ >= localCollisionBox.minZ && relZ < localCollisionBox.maxZ;

			BlockState current = world.getBlockState(trailPos);
			if (insideLocal) {
				if (current.is(carveBlock) || current.is(Blocks.LIGHT)) {
					world.setBlock(trailPos, Blocks.AIR.defaultBlockState(), 2);
				}
				continue;
			}

			// ---- Outside current AABB: placed marker cleanup ----
			if (trailPos.getY() >= waterLevel) {
				// Above fluid level: always exposed, remove marker
				if (current.is(carveBlock) || current.is(Blocks.LIGHT)) {
					world.setBlock(trailPos, Blocks.AIR.defaultBlockState(), 2);
				}
				continue;
			}

			// Orphaned light: convert to appropriate fluid
			if (current.is(Blocks.LIGHT)) {
				// Below the surface, a leftover light becomes fluid whatever its recorded original
				// was.
				world.setBlock(trailPos, CARVE_STATE, 2);
				continue;
			}

			// Lava mode: refill former lava cells that are now air or lava
			if (shipMode == ShipMode.LAVA && originalState.is(carveBlock)
					&& (current.isAir() || current.is(carveBlock))) {
				world.setBlock(trailPos, CARVE_STATE, 2);
			}
		}

		// Saved only after a full trail pass, so a skipped pass never moves the baseline.
		lastCarveTrailX = sx; lastCarveTrailY = sy; lastCarveTrailZ = sz;
		lastCarveTrailHeading = heading;
		lastCarveTrailPrevSize = previousCarved.size();
		lastCarveTrailCurSize = carvedWaterPositions.size();
	}

	/**
	 * Convert placed light blocks that are no longer carved back to fluid
	 * (below the fluid level) or air (above it), and stop tracking them.
	 */
	private void reconcilePlacedLights(ServerLevel world) {
		if (placedLightPositions.isEmpty()) return;
		BlockState fluidState = getFluidBlock().defaultBlockState();
		Iterator<BlockPos> it = placedLightPositions.iterator();
		while (it.hasNext()) {
			BlockPos pos = it.next();
			// Lights still in the carve set stay tracked. All others are dropped even when the
			// cell no longer holds a light.
			if (carvedWaterPositions.containsKey(pos)) continue;
			if (world.getBlockState(pos).is(Blocks.LIGHT)) {
				world.setBlock(pos, (pos.getY() < waterLevel) ? fluidState : Blocks.AIR.defaultBlockState(), 2);
			}
			it.remove();
		}
	}

	/** Convert all tracked placed lights to fluid or air immediately. */
	private void flushPlacedLights(ServerLevel world) {
		// Unlike reconcilePlacedLights, this ignores the carve set and clears every tracked light.
		if (placedLightPositions.isEmpty()) return;
		BlockState fluidState = getFluidBlock().defaultBlockState();
		for (BlockPos pos : placedLightPositions) {
			if (world.getBlockState(pos).is(Blocks.LIGHT)) {
				world.setBlock(pos, (pos.getY() < waterLevel) ? fluidState : Blocks.AIR.defaultBlockState(), 2);
			}
		}
		placedLightPositions.clear();
	}

	/** Tick of the last footprint light sweep; used for a dirty-check. */
	private int lastFootprintLightSweepTick = Integer.MIN_VALUE;
	/**
	 * Only X starts as NaN. That alone forces the first sweep, so Y and Z can start at 0.
	 */
	private double lastFootprintSweepX = Double.NaN, lastFootprintSweepY, lastFootprintSweepZ;

	/** Run the footprint sweep at most once every N ticks. */
	private static final int FOOTPRINT_LIGHT_SWEEP_INTERVAL = 5;
	private static final int CEILING_CLEARANCE_EIGHTHS = 3;
	private static final double DECK_WALKER_LIFT = 0.125;
	private static final float LADDER_STATIONARY_SPEED_BPT = 0.005F;
	private static final double LADDER_STATIONARY_VY_BPT = 0.01;
	private static final double FLUID_SURFACE_OUTLIER_MARGIN = 2.0;

	/**
	 * Find and reconcile "orphaned" Blocks.LIGHT cells that are inside the
	 * ship's world-space footprint (the local AABB, inflated by 2) but not
	 * currently in the carve set, and nudge the light engine for cells that
	 * still report block light.
	 *
	 * <p>Runs only after the ship moved, and at most once per
	 * {@link #FOOTPRINT_LIGHT_SWEEP_INTERVAL} ticks.
	 */
	private void sweepFootprintOrphanLights(ServerLevel world) {
		if (!hasLuminantBlocks) return;
		AABB localBox = localCollisionBox;
		if (localBox == null) return;

		// Run only on motion and at the throttled cadence.
		boolean moved = Double.isNaN(lastFootprintSweepX)
			|| getX() != lastFootprintSweepX
			|| getY() != lastFootprintSweepY
			|| getZ() != lastFootprintSweepZ;
		// The MIN_VALUE sentinel is checked separately because tickCount - Integer.MIN_VALUE would
		// overflow to a negative value and block the first sweep.
		boolean intervalElapsed = lastFootprintLightSweepTick == Integer.MIN_VALUE
			|| (tickCount - lastFootprintLightSweepTick) >= FOOTPRINT_LIGHT_SWEEP_INTERVAL;
		if (!moved || !intervalElapsed) return;
		lastFootprintLightSweepTick = tickCount;
		lastFootprintSweepX = getX();
		lastFootprintSweepY = getY();
		lastFootprintSweepZ = getZ();

		// World-space AABB of localCollisionBox, inflated by 2 on every axis so
		// blocks just outside the collision AABB are still covered.
		AABB box = localBox.move(getX(), getY(), getZ()).inflate(2.0);
		int minX = (int) Math.floor(box.minX);
		int minY = (int) Math.floor(box.minY);
		int minZ = (int) Math.floor(box.minZ);
		int maxX = (int) Math.floor(box.maxX);
		int maxZ = (int) Math.floor(box.maxZ);
		int maxY = (int) Math.floor(box.maxY);

		// Cap maxY just above the fluid surface; cells higher up are skipped.
		int seaTopY = (int) Math.floor(waterLevel) + 1;
		if (maxY > seaTopY) maxY = seaTopY;
		if (maxY < minY) return;

		BlockState fluidState = getFluidBlock().defaultBlockState();

		ThreadedLevelLightEngine lightEngine = world.getChunkSource().getLightEngine();
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					m.set(x, y, z);
					// Positions we deliberately carved may hold a Blocks.LIGHT
					// placement — leave them alone.
					if (carvedWaterPositions.containsKey(m)) continue;
					if (world.getBlockState(m).is(Blocks.LIGHT)) {
						world.setBlock(m, (y < waterLevel) ? fluidState : Blocks.AIR.defaultBlockState(), 2);
					} else if (world.getBrightness(LightLayer.BLOCK, m) > 0) {
						// Phantom-light fallback: block light remains where no
						// light block is; ask the light engine to recheck it.
						lightEngine.checkBlock(m.immutable());
					}
				}
			}
		}
	}

	/**
	 * Restore carved water positions.
	 * Only resets positions that are NOT inside the ship's current footprint.
	 */
	protected void restoreCarvedWater(ServerLevel world) {
		restoreCarvedWater(world, false);
	}

	/**
	 * Restore carved water positions.
	 * @param flushAll if true, restore ALL carved positions, including those
	 *   inside the ship's current footprint, and skip the dirty-check.
	 */
	protected void restoreCarvedWater(ServerLevel world, boolean flushAll) {
		if (carvedWaterPositions.isEmpty()) return;

		// Dirty-check skip (skipped in flushAll mode)
		if (!flushAll) {
			// Same NaN/-1 baseline as in carveWater: the first call never skips.
			double sx = getX(), sy = getY(), sz = getZ();
			if (sx == lastRestoreCarveX && sy == lastRestoreCarveY && sz == lastRestoreCarveZ
					&& heading == lastRestoreCarveHeading
					&& carvedWaterPositions.size() == lastRestoreCarveSize) {
				return;
			}
		}

		// Invert heading rotation to exclude positions inside the ship's current rotated footprint
		float headingDelta = heading - originalHeading;
		float rad = (float) Math.toRadians(headingDelta);
		double cosInv = Math.cos(-rad);
		double sinInv = Math.sin(-rad);

		int shipFloorY = (int) Math.floor(getY());
		Iterator<Map.Entry<BlockPos, BlockState>> iter = carvedWaterPositions.entrySet().iterator();
		while (iter.hasNext()) {
			var entry = iter.next();
			BlockPos worldPos = entry.getKey();

			// Skip if this position is inside current ship's local footprint (unless flushing all)
			double cx = worldPos.getX() + 0.5 - getX();
			double cz = worldPos.getZ() + 0.5 - getZ();
			double lx = cx * cosInv - cz * sinInv;
			double lz = cx * sinInv + cz * cosInv;
			BlockPos relPos = new BlockPos(
				(int) Math.floor(lx),
				worldPos.getY() - shipFloorY,
				(int) Math.floor(lz)
			);
			// Cells inside the current hull stay carved and tracked unless flushAll is set.
			if (!flushAll && shipRelativePositions.contains(relPos)) continue;

			// Only restore positions that are currently air or our light
			BlockState current = world.getBlockState(worldPos);
			// Any other content, such as a block placed since or fluid that flowed back, is left
			// alone, but the entry is still dropped below.
			if (current.isAir() || current.is(Blocks.LIGHT)) {
				// Only write if state actually differs (skip redundant air→air writes)
				if (!current.equals(entry.getValue())) {
					world.setBlock(worldPos, entry.getValue(), 2);
				}
			}
			iter.remove();
		}
		lastRestoreCarveX = getX();
		lastRestoreCarveY = getY();
		lastRestoreCarveZ = getZ();
		lastRestoreCarveHeading = heading;
		// Recorded after the removals, so an unchanged ship with its remaining in-hull entries
		// skips the next call.
		lastRestoreCarveSize = carvedWaterPositions.size();
	}

}
