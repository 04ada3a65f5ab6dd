package net.galbenix.mod.entity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.block.ShipLadderBarrierBlock;
import net.galbenix.mod.debug.ShipTickLogger;
import net.galbenix.mod.mixin.CampfireBlockEntityAccessor;
import net.galbenix.mod.ship.CollisionHandler;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

public class ShipEntity extends Entity {

	// --- Synced data ---

	protected static final EntityDataAccessor<Boolean> MOVING = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);
	protected static final EntityDataAccessor<Float> SYNCED_HEADING = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

	// --- Movement ---

	protected List<StoredBlock> shipBlocks = new ArrayList<>();
	protected float heading;
	/**
	 * Blocks per tick along the heading.
	 */
	protected float currentSpeed = 0.0f;
	protected boolean thrustForward = false;
	private float thrustForce = 0.0f;
	private float reverseThrust = 0.0f;
	private float windVariation = 0.0f;

	/**
	 * Rotation about the Y axis plus a translation; toLocal is the exact inverse of toWorld. At
	 * cos=0, sin=1, local (1,0,0) maps to (cx, cy, cz+1), and toLocal maps that back to (1,0,0).
	 */
	public record ShipPose(double cx, double cy, double cz, double cos, double sin) {
		public Vec3 toWorld(Vec3 local) {
			return new Vec3(cx + local.x * cos - local.z * sin,
					cy + local.y,
					cz + local.x * sin + local.z * cos);
		}

		public Vec3 rotateOnly(Vec3 local) {
			return new Vec3(local.x * cos - local.z * sin,
					local.y,
					local.x * sin + local.z * cos);
		}

		public Vec3 toLocal(Vec3 world) {
			double dx = world.x - cx;
			double dz = world.z - cz;
			return new Vec3(dx * cos + dz * sin,
					world.y - cy,
					-dx * sin + dz * cos);
		}
	}

	// --- Water ---

	private ShipMode shipMode = ShipMode.WATER;
	protected WaterStatus waterStatus = WaterStatus.IN_WATER;
	protected double waterLevel = 0.0;
	protected double verticalVelocity = 0.0;
	protected double draftDepth = 1.0;

	// --- Stopping ---

	protected boolean stopping = false;
	protected boolean stoppedByBumper = false;
	private int stopTimer = 0;
	private float stopStartSpeed;
	private float stopStartYaw;
	private float stopTargetYaw;

	// --- State ---

	private final Map<Entity, Vec3> heldEntities = new LinkedHashMap<>();
	/**
	 * Keyed by UUID; mobs are looked up in the level each time and may be missing.
	 */
	private final Map<java.util.UUID, BlockPos> leashFenceByMobId = new HashMap<>();
	private final Map<java.util.UUID, Vec3> towedMobOffsets = new HashMap<>();
	private final Map<java.util.UUID, Float> towedMobOriginalYaw = new HashMap<>();
	private boolean canBreakIce = false;
	private int iceBreakingTicks = 0;
	/**
	 * Grace entries move into heldEntities when stopping begins.
	 */
	private final Map<Entity, Integer> dismountGraceEntities = new LinkedHashMap<>();
	private final Map<Entity, Vec3> dismountGracePos = new HashMap<>();

	// --- Collision ---

	private long lastCollisionReportTick = -1000L;

	protected void reportCollision(ServerLevel world, CollisionHandler.CollisionInfo info) {
		// Only hard obstacles produce sound and messages.
		if (info.result() != CollisionHandler.CollisionResult.HARD_OBSTACLE) return;
		// At most one report every 10 game ticks; the initial -1000 lets the first one through.
		if (world.getGameTime() - lastCollisionReportTick < 10) return;
		lastCollisionReportTick = world.getGameTime();

		net.minecraft.core.BlockPos pos = info.hitPos();
		net.minecraft.world.level.block.state.BlockState state = info.hitState();
		if (pos == null || state == null) return;

		MagicDriveMod.LOGGER.debug(
				"[Bonk] ship={} hit {} at {} (canBreakIce={}, iceBreakingTicks={}, currentSpeed={}, waterLevel={})",
				getUUID(), state.getBlock().getDescriptionId(), pos.toShortString(),
				canBreakIce, iceBreakingTicks, String.format("%.3f", currentSpeed), String.format("%.2f", waterLevel));

		SoundEvent bump = state.getSoundType().getBreakSound();
		if (bump != null) {
			world.playSound(null, this, bump, SoundSource.BLOCKS, 3.0f, 0.6f);
		}

		String collisionKey;
		// Blimps use their own message whatever the ship mode.
		if (this instanceof BlimpEntity) collisionKey = "magicdrive.collision.airship";
		else if (shipMode == ShipMode.LAVA) collisionKey = "magicdrive.collision.lava_ship";
		else collisionKey = "magicdrive.collision.sailing_ship";
		Component msg = Component.translatable(collisionKey,
				state.getBlock().getName(), pos.getX(), pos.getY(), pos.getZ());
		for (Entity e : getPassengers()) {
			if (e instanceof ServerPlayer sp) {
				sp.sendSystemMessage(msg, true);
			}
		}
	}

	// --- Stopping ---

	public void beginStopping() {
		// A second call while already stopping would restart the timer and overwrite the start
		// values.
		if (stopping) return;
		stopping = true;
		stopTimer = 0;
		thrustForward = false;
		stopStartSpeed = currentSpeed;
		stopStartYaw = heading;
		verticalVelocity = 0.0;
		// Pre-compute target yaw to nearest 90°
		stopTargetYaw = Math.round(heading / 90.0f) * 90.0f;
		stopTargetYaw = ((stopTargetYaw % 360.0f) + 360.0f) % 360.0f;
		entityData.set(MOVING, false);
		// Transfer active dismount-grace entries to held — solid ship now carries them
		for (Map.Entry<Entity, Integer> entry : dismountGraceEntities.entrySet()) {
			Entity e = entry.getKey();
			if (e.isRemoved()) continue;
			heldEntities.put(e, worldToShipLocal(e.trackingPosition()));
		}
		dismountGraceEntities.clear();
		dismountGracePos.clear();
	}

	protected void tickStopping(ServerLevel world) {
		stopTimer++;

		if (stopTimer <= 10) {
			// Phase 1 (ticks 1-10): Bleed off speed, moving forward along current heading
			float progress = stopTimer / 10.0f;
			// Tick 1 gives 90% of the starting speed and tick 10 gives 0.
			currentSpeed = Mth.lerp(progress, stopStartSpeed, 0.0f);

			if (stoppedByBumper) {
				currentSpeed = 0.0f;
			} else if (Math.abs(currentSpeed) > 0.005f) {
				float headingRad = (float) Math.toRadians(heading);
				// Heading 0 moves towards +Z and heading 90 towards -X, by currentSpeed blocks per
				// tick.
				double dx = -Math.sin(headingRad) * currentSpeed;
				double dz = Math.cos(headingRad) * currentSpeed;

				Vec3 currentPos = trackingPosition();
				Vec3 nextPos = currentPos.add(dx, 0, dz);

				Set<net.minecraft.core.BlockPos> currentWP = computeCollisionPositions(currentPos);
				Set<net.minecraft.core.BlockPos> nextWP = computeCollisionPositions(nextPos);

				CollisionHandler.CollisionInfo r = CollisionHandler.checkMovement(world, currentWP, nextWP, getFluidBlock());
				if (r.result() != CollisionHandler.CollisionResult.HARD_OBSTACLE) {
					Vec3 prevStopPos = trackingPosition();
					setPos(nextPos);
					syncPassengerPositions();
					// Deck entities are carried by the displacement actually applied, not the
					// planned one.
					carryDeckEntities(trackingPosition().subtract(prevStopPos), 0.0f);
					updateTowedMobPositionsForStopping(world);
				} else {
					reportCollision(world, r);
					currentSpeed = 0.0f;
				}
			}
		} else if (stopTimer <= 20) {
			// Phase 2 (ticks 11-20): Rotate to the target heading
			verticalVelocity = 0.0;
			float rotateProgress = (stopTimer - 10) / 10.0f;
			rotateProgress = smoothStep(rotateProgress);
			// Turns the short way round, so a start of 350 with a target of 0 gives +10, not -350.
			float shortestAngle = shortestAngleDiff(stopStartYaw, stopTargetYaw);
			float newHeading = stopStartYaw + shortestAngle * rotateProgress;
			newHeading = ((newHeading % 360.0f) + 360.0f) % 360.0f;

			// Wrapped change from the previous tick's heading, so a step from 359 to 1 counts as
			// +2. It is what deck entities get rotated by.
			float rotateYawDelta = Mth.wrapDegrees(newHeading - heading);
			heading = newHeading;
			setYRot(heading);
			entityData.set(SYNCED_HEADING, heading);
			syncPassengerPositions();
			if (Math.abs(rotateYawDelta) > 0.001f) {
				carryDeckEntities(Vec3.ZERO, rotateYawDelta);
				updateTowedMobPositionsForStopping(world);
			}
		} else {
			// Phase 3: Snap to grid, nudge off dock if needed, disassemble
			snapToGrid();
			nudgeAwayFromObstacles(world);
			disassembleShip(world);
			// Flags are cleared only after disassembly, so ticks that run until then still go
			// through the stopping path.
			stopping = false;
			stoppedByBumper = false;
		}

		if (ShipTickLogger.isEnabled()) {
			// A null water status is recorded as -1.
			int waterStatusOrdinal = waterStatus == null ? -1 : waterStatus.ordinal();
			ShipTickLogger.record(
					world.getGameTime(),
					getX(), getY(), getZ(),
					getYRot(),
					currentSpeed, windVariation, 0.97f,
					thrustForce, reverseThrust,
					waterStatusOrdinal, waterLevel, draftDepth, false,
					false, false,
					false, stopping
			);
		}
	}

	/**
	 * Teleports dismounted passengers to their fixed local-space positions.
	 */
	private void holdDismountedEntities() {
		// Removed entities are pruned before any teleport.
		heldEntities.entrySet().removeIf(e -> e.getKey().isRemoved());

		ShipPose pose = currentPose();

		for (Map.Entry<Entity, Vec3> entry : heldEntities.entrySet()) {
			Entity entity = entry.getKey();
			Vec3 offset = entry.getValue();

			Vec3 w = pose.toWorld(offset);
			double targetX = w.x;
			// Lifted half a block above the stored local spot.
			double targetY = w.y + 0.5;
			double targetZ = w.z;

			entity.teleportTo(targetX, targetY, targetZ);
			entity.fallDistance = 0;
			// Gravity and physics are off because the position is set each tick.
			entity.setNoGravity(true);
			entity.noPhysics = true;

			// While moving, velocity follows the heading; otherwise it is zeroed.
			if (Math.abs(currentSpeed) > 0.005f) {
				// Match ship movement direction
				float shipYawRad = (float) Math.toRadians(heading);
				entity.setDeltaMovement(
					-Math.sin(shipYawRad) * currentSpeed,
					0.0,
					Math.cos(shipYawRad) * currentSpeed);
				entity.needsSync = true;
				entity.setOnGround(true);
			} else {
				// Zero velocity so they don't drift
				entity.setDeltaMovement(Vec3.ZERO);
			}
		}
	}

	/** Update towed mob positions during the stopping sequence so they follow the ship's pose. */
	private void updateTowedMobPositionsForStopping(ServerLevel world) {
		if (towedMobOffsets.isEmpty()) return;
		ShipPose pose = currentPose();
		for (Map.Entry<java.util.UUID, Vec3> entry : towedMobOffsets.entrySet()) {
			// Mobs leashed to a fence stay put and do not follow the ship.
			if (leashFenceByMobId.containsKey(entry.getKey())) continue;
			Entity mob = world.getEntity(entry.getKey());
			if (mob == null || mob.isRemoved()) continue;
			Vec3 localOff = entry.getValue();
			Vec3 w = pose.toWorld(localOff);
			mob.setPos(w.x, w.y, w.z);
			mob.needsSync = true;
			// Keep the mob's yaw relative to the ship's heading
			Float origYaw = towedMobOriginalYaw.get(entry.getKey());
			if (origYaw != null) {
				// Keeps the mob's yaw at its original value plus the ship's turn since its
				// original heading.
				float newYaw = origYaw + (getYRot() - getOriginalHeading());
				mob.setYRot(newYaw);
				if (mob instanceof net.minecraft.world.entity.LivingEntity le) {
					le.setYBodyRot(newYaw);
					le.setYHeadRot(newYaw);
				}
			}
		}
	}

	/**
	 * Snaps X/Z to grid center, Y to nearest integer and heading to nearest 90°.
	 */
	private void snapToGrid() {
		double preY = getY();
		// Block centre on X and Z.
		double x = Math.floor(getX()) + 0.5;
		double yRound = Math.round(preY);
		double yFloor = Math.floor(preY);
		double z = Math.floor(getZ()) + 0.5;
		heading = Math.round(heading / 90.0f) * 90.0f;
		heading = ((heading % 360.0f) + 360.0f) % 360.0f;
		setYRot(heading);
		// Fall back to the floored Y if the rounded Y puts the hull inside a solid block.
		setPos(x, yRound, z);
		// The floored Y is only tried when it differs from the rounded one. At Y 64.6 this tries
		// 65, then 64; at 64.3 both are 64 and no check runs.
		if (yRound != yFloor && level() instanceof ServerLevel serverWorld
				&& hullIntersectsSolid(serverWorld)) {
			setPos(x, yFloor, z);
		}
	}

	/** True iff any placed hull cell is inside a solid block (not fluid/light/bubble column/barrier). */
	private boolean hullIntersectsSolid(ServerLevel world) {
		// Air, the ship's fluid, light blocks, bubble columns and ship barrier blocks never count
		// as solid.
		for (net.minecraft.core.BlockPos cell : computeCollisionPositions(trackingPosition())) {
			net.minecraft.world.level.block.state.BlockState bs = world.getBlockState(cell);
			if (!bs.isAir()
					&& !bs.is(getFluidBlock())
					&& !bs.is(Blocks.LIGHT)
					&& !bs.is(Blocks.BUBBLE_COLUMN)
					&& !(bs.getBlock() instanceof ShipBarrierBlock)
					&& !(bs.getBlock() instanceof ShipLadderBarrierBlock)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * After snap-to-grid, checks if the ship is adjacent to any solid dock blocks.
	 * If so, nudges the ship 1 block away from the side with the most contacts,
	 * but only when that reduces the number of contacts.
	 */
	private void nudgeAwayFromObstacles(ServerLevel world) {
		Set<net.minecraft.core.BlockPos> hullPositions = computeCollisionPositions(trackingPosition());
		// Count how many contacts exist on each side before nudging
		int[] votes = new int[4]; // NORTH(-Z), SOUTH(+Z), WEST(-X), EAST(+X)
		Direction[] cardinals = { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };
		boolean hasContact = false;

		for (net.minecraft.core.BlockPos hp : hullPositions) {
			for (int d = 0; d < 4; d++) {
				net.minecraft.core.BlockPos adj = hp.relative(cardinals[d]);
				// Neighbours that are themselves hull cells are not contacts.
				if (hullPositions.contains(adj)) continue;
				net.minecraft.world.level.block.state.BlockState adjState = world.getBlockState(adj);
				if (!adjState.isAir()
						&& !adjState.is(getFluidBlock())
						&& !adjState.is(Blocks.BUBBLE_COLUMN)
						&& !adjState.is(Blocks.LIGHT)
						&& !(adjState.getBlock() instanceof ShipBarrierBlock)
						&& !(adjState.getBlock() instanceof ShipLadderBarrierBlock)) {
					votes[d]++;
					hasContact = true;
				}
			}
		}

		if (!hasContact) return;

		// Find the side with the most contacts
		int totalContacts = votes[0] + votes[1] + votes[2] + votes[3];
		int maxIdx = 0;
		for (int i = 1; i < 4; i++) {
			// Ties keep the lower index, so NORTH wins a tie over SOUTH, WEST and EAST.
			if (votes[i] > votes[maxIdx]) maxIdx = i;
		}

		// Tentatively nudge and check if it actually reduces contacts
		Direction awayFrom = cardinals[maxIdx].getOpposite();
		Vec3 nudgedPos = trackingPosition().add(awayFrom.getStepX(), 0, awayFrom.getStepZ());
		Set<net.minecraft.core.BlockPos> nudgedHull = computeCollisionPositions(nudgedPos);

		int nudgedContacts = 0;
		for (net.minecraft.core.BlockPos hp : nudgedHull) {
			for (int d = 0; d < 4; d++) {
				net.minecraft.core.BlockPos adj = hp.relative(cardinals[d]);
				if (nudgedHull.contains(adj)) continue;
				net.minecraft.world.level.block.state.BlockState adjState = world.getBlockState(adj);
				if (!adjState.isAir()
						&& !adjState.is(getFluidBlock())
						&& !adjState.is(Blocks.BUBBLE_COLUMN)
						&& !adjState.is(Blocks.LIGHT)
						&& !(adjState.getBlock() instanceof ShipBarrierBlock)
						&& !(adjState.getBlock() instanceof ShipLadderBarrierBlock)) {
					nudgedContacts++;
				}
			}
		}

		// Moves only on a strict reduction; 5 contacts before and 5 after leaves the ship where it
		// is.
		if (nudgedContacts >= totalContacts) {
			MagicDriveMod.LOGGER.info("Skipped nudge — {} contacts at current pos, {} after nudge {}", totalContacts, nudgedContacts, awayFrom);
			return;
		}

		setPos(nudgedPos.x, nudgedPos.y, nudgedPos.z);
		MagicDriveMod.LOGGER.info("Nudged ship 1 block {} to avoid dock contact ({} contacts on {} side)", awayFrom, votes[maxIdx], cardinals[maxIdx]);
	}

	/**
	 * Fast-forwards furnaces, brewing stands and lit campfires of the placed
	 * ship by {@code ticks} ticks.
	 */
	private void catchupTimedBlockWork(ServerLevel world,
			net.minecraft.core.BlockPos placeOrigin, int quarterTurns, int ticks) {
		for (StoredBlock sb : shipBlocks) {
			net.minecraft.core.BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
			net.minecraft.core.BlockPos worldPos = placeOrigin.offset(rel);
			net.minecraft.world.level.block.entity.BlockEntity be = world.getBlockEntity(worldPos);
			if (be == null) continue;
			net.minecraft.world.level.block.state.BlockState bs = world.getBlockState(worldPos);
			if (be instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity fbe) {
				// Run serverTick once per missed tick; stop if the block entity is replaced.
				net.minecraft.world.level.block.entity.BlockEntity orig = fbe;
				for (int i = 0; i < ticks; i++) {
					net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.serverTick(world, worldPos, bs, fbe);
					// Re-read each tick because serverTick may change the block state, for example
					// its lit flag.
					bs = world.getBlockState(worldPos);
					if (world.getBlockEntity(worldPos) != orig) break;
				}
			} else if (be instanceof net.minecraft.world.level.block.entity.BrewingStandBlockEntity bbe) {
				net.minecraft.world.level.block.entity.BlockEntity orig = bbe;
				for (int i = 0; i < ticks; i++) {
					net.minecraft.world.level.block.entity.BrewingStandBlockEntity.serverTick(world, worldPos, bs, bbe);
					bs = world.getBlockState(worldPos);
					if (world.getBlockEntity(worldPos) != orig) break;
				}
			} else if (be instanceof net.minecraft.world.level.block.entity.CampfireBlockEntity cbe) {
				// Advance cooking times of a lit campfire, stopping 5 ticks short of each total.
				if (!bs.hasProperty(BlockStateProperties.LIT) || !bs.getValue(BlockStateProperties.LIT)) continue;
				int[] times = ((CampfireBlockEntityAccessor) cbe).magicdrive$getCookingTimes();
				int[] totals = ((CampfireBlockEntityAccessor) cbe).magicdrive$getCookingTotalTimes();
				NonNullList<ItemStack> cooking = cbe.getItems();
				boolean changed = false;
				// Bounded by the shortest of the three arrays.
				int n = Math.min(times.length, Math.min(totals.length, cooking.size()));
				for (int i = 0; i < n; i++) {
					// Empty slots and non-positive totals are left alone.
					if (cooking.get(i).isEmpty() || totals[i] <= 0) continue;
					// A total of 600 with a time of 100 and 1000 missed ticks ends at 595.
					int cap = totals[i] - 5;
					if (times[i] < cap) {
						times[i] = Math.min(times[i] + ticks, cap);
						changed = true;
					}
				}
				if (changed) cbe.setChanged();
			}
		}
	}

	private void disassembleShip(ServerLevel world) {
		try {
			disassembleShipInner(world);
		} finally {
			// Runs even if disassembly throws, so the entity is never left behind; the check
			// avoids discarding twice.
			if (!isRemoved()) discard();
		}
	}

	public void forceDisassembleForShutdown(ServerLevel world) {
		disassembleShip(world);
	}

	/**
	 * Unlike beginStopping, this leaves stopTimer, the target yaw and the MOVING flag as they are.
	 */
	public void stopImmediatelyForShutdown() {
		currentSpeed = 0;
		stopping = true;
	}

}
