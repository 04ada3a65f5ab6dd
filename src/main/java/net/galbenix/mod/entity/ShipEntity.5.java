package net.galbenix.mod.entity;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.debug.ShipTickLogger;
import net.galbenix.mod.ship.CollisionHandler;
import net.galbenix.mod.ship.PortalTransitGateway;
import net.galbenix.mod.ship.ShipMode;

public class ShipEntity extends Entity {

	protected static final EntityDataAccessor<Boolean> MOVING = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);
	protected static final EntityDataAccessor<Float> SHIP_SPEED = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> SYNCED_HEADING = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);

	protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);

	protected float heading;
	protected float currentSpeed = 0f;
	protected boolean thrustForward = false;
	private float thrustForce = 0f;
	private float reverseThrust = 0f;
	/**
	 * Integer.MAX_VALUE marks that no sail height is known.
	 */
	private int lowestSailRelY = Integer.MAX_VALUE;
	private float windVariation = 0f;
	protected long lastTickNanos = 0;
	// Where the ship is relative to water; selects the drag factor.
	protected WaterStatus waterStatus = WaterStatus.IN_WATER;
	protected double waterLevel = 0;
	// Vertical movement per tick.
	protected double verticalVelocity = 0;
	protected double draftDepth = 1;
	protected boolean stopping = false;

	protected boolean inputForward = false;
	protected boolean inputBack = false;
	protected boolean inputLeft = false;
	protected boolean inputRight = false;

	private final Map<Integer, Integer> passengerLookAroundTick = new HashMap<>();
	private final HashMap<BlockPos, BlockState> collisionStateCacheBuffer = new HashMap<>();

	// Heading before this tick's turn was applied; restored when the turn collides.
	protected float preStepHeading = 0f;

	protected void tickMotion(ServerLevel serverWorld) {
		tickIcebreakerYawSweep(serverWorld);
		// The buffer is reused between ticks and cleared here, so block states cached on an
		// earlier tick are never read.
		collisionStateCacheBuffer.clear();
		Map<BlockPos, BlockState> collisionStateCache = collisionStateCacheBuffer;

		long nowNanos = System.nanoTime();
		double tickScale = 1.0;
		if (lastTickNanos > 0) {
			double elapsedMs = (nowNanos - lastTickNanos) / 1_000_000.0;
			// Movement scales with real elapsed time against a 50 ms tick, clamped to 0.5..2.0. A
			// 75 ms gap gives 1.5 and a 200 ms gap gives 2.0. The first tick, with no previous
			// timestamp, uses 1.0.
			tickScale = Math.max(0.5, Math.min(2.0, elapsedMs / 50.0));
		}
		lastTickNanos = nowNanos;

		// Speeds of 0.005 or less count as stationary, and no horizontal move is attempted.
		if (Math.abs(currentSpeed) > 0.005f) {
			float headingRad = (float) Math.toRadians(heading);
			double dx = -Math.sin(headingRad) * currentSpeed * tickScale;
			double dz = Math.cos(headingRad) * currentSpeed * tickScale;
			Vec3 movement = new Vec3(dx, 0, dz);

			Vec3 currentPos = trackingPosition();
			Vec3 nextPos = currentPos.add(dx, verticalVelocity, dz);

			// Hull cells at the current position and after this tick's step.
			Set<BlockPos> currentWorldPositions = computeCollisionPositions(currentPos);
			Set<BlockPos> nextWorldPositions = computeCollisionPositions(nextPos);

			CollisionHandler.CollisionInfo direct = CollisionHandler.checkMovement(
				serverWorld, currentWorldPositions, nextWorldPositions,
				getFluidBlock(), collisionStateCache, lavaCollisionAboveY());
			direct = icebreakerReactiveClear(serverWorld, currentWorldPositions, nextWorldPositions, collisionStateCache, direct);
			if (direct.result() == CollisionHandler.CollisionResult.HARD_OBSTACLE) {
				PortalTransitOutcome directTransit = tryTransitOnCollision(serverWorld, direct);
				// After a transit, nothing on this entity is updated further this tick.
				if (directTransit == PortalTransitOutcome.TRANSITED) return;
				if (directTransit == PortalTransitOutcome.STOPPED) {
					currentSpeed = 0f;
					entityData.set(SHIP_SPEED, currentSpeed);
					thrustForward = false;
					return;
				}
				// A slow ship halts at once and takes back this tick's turn. A faster ship enters
				// the stopping state instead.
				if (Math.abs(currentSpeed) < 0.25f) {
					if (heading != preStepHeading) {
						heading = preStepHeading;
						setYRot(heading);
						entityData.set(SYNCED_HEADING, heading);
						invalidateSelfCollisionCache();
					}
					reportCollision(serverWorld, direct);
					currentSpeed = 0f;
					entityData.set(SHIP_SPEED, currentSpeed);
					thrustForward = false;
					return;
				}
				reportCollision(serverWorld, direct);
				beginStopping();
				return;
			}

			// Ships within 2 blocks of the box at the next position are candidates for
			// hull-overlap checks.
			AABB nearbyBox = localCollisionBox.move(nextPos).inflate(2.0);
			List<Entity> nearbyShips = serverWorld.getEntities(this, nearbyBox, e -> e instanceof ShipEntity);
			for (Entity e : nearbyShips) {
				ShipEntity other = (ShipEntity) e;
				Set<BlockPos> otherPositions = other.computeCollisionPositions(other.trackingPosition());
				boolean currentOverlap = false;
				for (BlockPos p : currentWorldPositions) {
					if (otherPositions.contains(p)) { currentOverlap = true; break; }
				}
				// When the hulls already overlap, the ship is pushed one block directly away from
				// the other ship's centre and brought to a stop. Vertical velocity is still
				// applied.
				if (currentOverlap) {
					Vec3 ourCenter = currentPos;
					Vec3 otherCenter = other.trackingPosition();
					double sepX = ourCenter.x - otherCenter.x;
					double sepZ = ourCenter.z - otherCenter.z;
					double sepLen = Math.sqrt(sepX * sepX + sepZ * sepZ);
					// Two ships whose centres coincide are pushed apart along X in opposite
					// directions, chosen by entity id; with ids 5 and 9, ship 5 moves +X and ship
					// 9 moves -X.
					if (sepLen < 0.01) {
						double dirSign = getId() < other.getId() ? 1.0 : -1.0;
						sepX = dirSign; sepZ = 0; sepLen = 1.0;
					}
					double nudgeX = sepX / sepLen;
					double nudgeZ = sepZ / sepLen;
					nextPos = currentPos.add(nudgeX, verticalVelocity, nudgeZ);
					currentSpeed = 0f;
					entityData.set(SHIP_SPEED, currentSpeed);
					setPos(nextPos);
					syncPassengerPositions();
					beginStopping();
					return;
				}
				boolean nextOverlap = false;
				for (BlockPos p : nextWorldPositions) {
					if (otherPositions.contains(p)) { nextOverlap = true; break; }
				}
				if (!nextOverlap) continue;

				double ourRad = Math.toRadians(heading);
				double ourFx = -Math.sin(ourRad);
				double ourFz = Math.cos(ourRad);
				double otherRad = Math.toRadians(other.getYRot());
				double otherSpeed = other.getSyncedSpeed();
				double otherVx = -Math.sin(otherRad) * otherSpeed;
				double otherVz = Math.cos(otherRad) * otherSpeed;
				double otherAlongOur = otherVx * ourFx + otherVz * ourFz;
				// Only our speed along our own heading is compared with the other ship's velocity
				// projected onto it. With ours 0.4 and theirs 0.1 along our heading, ours becomes
				// 0.25. The ship does not move this tick.
				if (currentSpeed > otherAlongOur) {
					currentSpeed = (float) ((currentSpeed + otherAlongOur) / 2.0);
					entityData.set(SHIP_SPEED, currentSpeed);
				}
				return;
			}

			// A slow ship also checks a hull position 2 blocks further along its path and stops
			// before contact. movement is never zero here because speed exceeds 0.005.
			if (Math.abs(currentSpeed) < 0.25f) {
				Vec3 bufferOffset = movement.normalize().scale(2.0);
				Vec3 bufferPos = nextPos.add(bufferOffset.x, 0, bufferOffset.z);
				Set<BlockPos> bufferPositions = computeCollisionPositions(bufferPos);
				CollisionHandler.CollisionInfo buffered = CollisionHandler.checkMovement(
					serverWorld, currentWorldPositions, bufferPositions,
					getFluidBlock(), collisionStateCache, lavaCollisionAboveY());
				buffered = icebreakerReactiveClear(serverWorld, currentWorldPositions, bufferPositions, collisionStateCache, buffered);
				if (buffered.result() == CollisionHandler.CollisionResult.HARD_OBSTACLE) {
					PortalTransitOutcome bufferTransit = tryTransitOnCollision(serverWorld, buffered);
					if (bufferTransit == PortalTransitOutcome.TRANSITED) return;
					if (bufferTransit == PortalTransitOutcome.STOPPED) {
						currentSpeed = 0f;
						entityData.set(SHIP_SPEED, currentSpeed);
						thrustForward = false;
						return;
					}
					reportCollision(serverWorld, buffered);
					currentSpeed = 0f;
					entityData.set(SHIP_SPEED, currentSpeed);
					thrustForward = false;
					return;
				}
			}

			CollisionHandler.pushEntities(serverWorld, this, nextWorldPositions, nextPos, movement, waterLevel);

			// Read before setPos so the carried deck entities get this tick's real displacement.
			Vec3 prevShipPos = trackingPosition();
			// Captured before setYRot. Wrapping keeps the delta in -180..180, so heading 5 after
			// 355 carries a +10 turn, not -350.
			float carryYawDelta = Mth.wrapDegrees(heading - yRotO);
			setPos(nextPos);
			setYRot(heading);
			entityData.set(SYNCED_HEADING, heading);
			syncPassengerPositions();
			carryDeckEntities(trackingPosition().subtract(prevShipPos), carryYawDelta);
			entityData.set(MOVING, true);
			entityData.set(SHIP_SPEED, currentSpeed);
		} else {
			// When turning in place, revert the heading if the rotated hull hits an obstacle.
			if (heading != preStepHeading) {
				// The rotated hull is checked against an empty starting set, not against its own
				// cells.
				Set<BlockPos> rotatedHull = computeCollisionPositions(trackingPosition());
				CollisionHandler.CollisionInfo yawInfo = CollisionHandler.checkMovement(
					serverWorld, Collections.emptySet(), rotatedHull,
					getFluidBlock(), collisionStateCache, lavaCollisionAboveY());
				if (yawInfo.result() == CollisionHandler.CollisionResult.HARD_OBSTACLE) {
					heading = preStepHeading;
					invalidateSelfCollisionCache();
					reportCollision(serverWorld, yawInfo);
				}
				setYRot(heading);
				entityData.set(SYNCED_HEADING, heading);
			}
			// Speed is kept only while reverse input is held or forward thrust is on.
			if (!inputBack && !thrustForward) currentSpeed = 0f;
			// A stopping ship does not move vertically.
			if (stopping) {
				verticalVelocity = 0.0;
			} else if (Math.abs(verticalVelocity) > 0.001) {
				Vec3 currentPos = trackingPosition();
				Vec3 nextPos = currentPos.add(0, verticalVelocity, 0);
				Set<BlockPos> currentWorldPositions = computeCollisionPositions(currentPos);
				Set<BlockPos> nextWorldPositions = computeCollisionPositions(nextPos);
				CollisionHandler.CollisionInfo vinfo = CollisionHandler.checkMovement(
					serverWorld, currentWorldPositions, nextWorldPositions,
					getFluidBlock(), collisionStateCache, lavaCollisionAboveY());
				if (vinfo.result() == CollisionHandler.CollisionResult.HARD_OBSTACLE) {
					verticalVelocity = 0;
				} else {
					setPos(nextPos);
				}
			}
			syncPassengerPositions();
			entityData.set(MOVING, false);
			entityData.set(SHIP_SPEED, currentSpeed);
		}

		if (ShipTickLogger.isEnabled()) {
			float effThrust = thrustForce;
			float effReverse = reverseThrust;
			// Integer.MAX_VALUE for lowestSailRelY means no sail is recorded, so the sails never
			// count as submerged.
			boolean sailsSubmerged = lowestSailRelY != Integer.MAX_VALUE && (getY() + lowestSailRelY) <= waterLevel;
			if (sailsSubmerged) {
				// These thrust and drag values only feed the tick log; this method does not apply
				// them to motion.
				float submergedMax = 0.0014999986f;
				effThrust = Math.min(thrustForce, submergedMax);
				effReverse = Math.min(reverseThrust, submergedMax);
			}
			float drag = switch (waterStatus) {
				case IN_WATER, UNDER_WATER -> 0.97f;
				case ON_LAND -> 0.9f;
				case IN_AIR -> 0.99f;
			};
			ShipTickLogger.record(serverWorld.getGameTime(),
				getX(), getY(), getZ(),
				getYRot(), currentSpeed, windVariation, drag,
				effThrust, effReverse,
				waterStatus == null ? -1 : waterStatus.ordinal(), waterLevel, draftDepth,
				inputForward, inputBack, inputLeft, inputRight, stopping);
		}
	}

	public void onPassengerTurned(Entity passenger) {
		boolean isClientSide = level().isClientSide();
		boolean isPlayer = passenger instanceof Player;
		// Players are turned on the client and other passengers on the server, so each passenger
		// is turned on one side only.
		if (isPlayer != isClientSide) {
			return;
		}

		Integer lastTick = passengerLookAroundTick.get(passenger.getId());
		// A passenger is turned at most once per tick, however often this is called.
		if (lastTick != null && lastTick == tickCount) {
			return;
		}
		passengerLookAroundTick.put(passenger.getId(), tickCount);

		float delta = Mth.wrapDegrees(getYRot() - yRotO);
		if (Math.abs(delta) < 0.001F) {
			return;
		}

		passenger.setYRot(passenger.getYRot() + delta);
		passenger.setYHeadRot(passenger.getYHeadRot() + delta);
		passenger.setYBodyRot(passenger.getVisualRotationYInDegrees() + delta);
	}

	protected void syncPassengerPositions() {
		for (Entity passenger : getPassengers()) {
			// Riders have gravity turned off here, and it is not turned back on by this method.
			if (!passenger.isNoGravity()) {
				passenger.setNoGravity(true);
			}
			// Riders are held in place by the ship rather than by their own motion.
			freezeEntityVelocity(passenger);
			positionRider(passenger, Entity::setPos);
		}
	}

	/** True if the block at pos is a nether portal, end portal or end gateway. */
	private static boolean isInPortalBlock(ServerLevel world, BlockPos pos) {
		BlockState state = world.getBlockState(pos);
		return state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL)
			|| state.is(Blocks.END_GATEWAY);
	}

	/** Outcome of an attempted portal transit on this tick's motion. */
	private enum PortalTransitOutcome {
		/** No portal contact, or the heading was too oblique; motion proceeds/collides normally. */
		NONE,
		/** Contact happened but the transit was rejected; the ship halts. */
		STOPPED,
		/** The ship went through the portal. */
		TRANSITED
	}

	// 60 ticks throttle on portal transit rejections
	private int lastTransitRejectTick = -60;
	private static final int TRANSIT_REJECT_THROTTLE_TICKS = 60;

	private boolean inPortalTransit = false;

	/**
	 * Vanilla portal travel is disabled; ships transit portals through their own
	 * hull-collision detection instead.
	 */
	@Override
	public boolean canUsePortal(boolean allowPassengers) {
		return false;
	}

	private record TransitPlan(ServerLevel destLevel, Vec3 origin, float yaw, ShipMode arrivalMode, double arrivalDraft,
		int fluidSurfaceY) {}

	private record ArrivalPlacement(Vec3 origin, float yaw, ShipMode arrivalMode, double arrivalDraft,
		int fluidSurfaceY) {}

	/** Looks for a nether portal block directly ahead of the hull in the direction of travel. */
	private PortalTransitOutcome tryPortalTransit(ServerLevel sw) {
		if (isOnPortalCooldown()) {
			return PortalTransitOutcome.NONE;
		}
		// lastTransitRejectTick starts at -60, so the first attempt at tickCount 0 passes. For 60
		// ticks after a rejection, portal contact returns NONE and the collision is handled as an
		// ordinary obstacle.
		if (tickCount - lastTransitRejectTick < TRANSIT_REJECT_THROTTLE_TICKS) {
			return PortalTransitOutcome.NONE;
		}
		if (currentSpeed == 0f) {
			return PortalTransitOutcome.NONE;
		}
		int moveSign = currentSpeed > 0f ? 1 : -1;
		Set<BlockPos> hullCells = computeCollisionPositions(trackingPosition());
		double headRadStep = Math.toRadians(heading);
		// The heading is rounded to a one-cell step, negated when reversing. Heading 90 gives
		// stepX -1, stepZ 0, and heading 45 rounds both axes to a diagonal step.
		int stepX = (int) Math.round(-Math.sin(headRadStep)) * moveSign;
		int stepZ = (int) Math.round(Math.cos(headRadStep)) * moveSign;
		BlockPos portalCell = null;
		BlockPos.MutableBlockPos ahead = new BlockPos.MutableBlockPos();
		for (BlockPos c : hullCells) {
			ahead.set(c.getX() + stepX, c.getY(), c.getZ() + stepZ);
			// Cells ahead that belong to the hull are skipped, so only the leading face is tested.
			if (!hullCells.contains(ahead) && PortalTransitGateway.isNetherPortal(sw.getBlockState(ahead))) {
				portalCell = ahead.immutable();
				break;
			}
		}
		if (portalCell == null) {
			return PortalTransitOutcome.NONE;
		}
		return attemptPortalTransitAt(sw, portalCell, moveSign);
	}

	/** Transits only when the heading crosses the portal plane within 45 degrees of its normal. */
	private PortalTransitOutcome attemptPortalTransitAt(ServerLevel sw, BlockPos portalCell, int moveSign) {
		Direction.Axis axis = PortalTransitGateway.portalAxis(sw.getBlockState(portalCell));
		double headRad = Math.toRadians(heading);
		// For an X-axis portal the plane's normal is Z, so the Z part of the heading is used.
		// 0.7071 is cos 45 degrees. At heading 30 moving forward, cos 30 is 0.866, so the ship
		// transits with travelSign 1.
		double normalComponent = moveSign * (axis == Direction.Axis.X ? Math.cos(headRad) : -Math.sin(headRad));
		if (Math.abs(normalComponent) < 0.7071) {
			MagicDriveMod.LOGGER.debug("[PortalTransit] contact at {} but heading {} too oblique to {}-axis plane",
				portalCell, heading, axis);
			return PortalTransitOutcome.NONE;
		}
		int travelSign = normalComponent > 0.0 ? 1 : -1;
		MagicDriveMod.LOGGER.info("[PortalTransit] trigger: portal cell {} ({}-axis), heading {}, sign {}, speed {}",
			portalCell, axis, heading, travelSign, currentSpeed);
		TransitPlan plan = planPortalTransit(sw, portalCell, travelSign, moveSign < 0);
		if (plan == null) {
			// A failed plan or execution records the tick for the throttle and returns STOPPED, so
			// the caller halts the ship.
			lastTransitRejectTick = tickCount;
			return PortalTransitOutcome.STOPPED;
		}
		if (!executePortalTransit(sw, plan)) {
			lastTransitRejectTick = tickCount;
			return PortalTransitOutcome.STOPPED;
		}
		return PortalTransitOutcome.TRANSITED;
	}

	/** Treats a hard collision with a nether portal block as a transit attempt, if portal transit is enabled. */
	private PortalTransitOutcome tryTransitOnCollision(ServerLevel sw, CollisionHandler.CollisionInfo hit) {
		// With no game rule registered, transit is not gated by any rule.
		if (MagicDriveMod.ENABLE_PORTAL_TRANSIT != null
			&& !(Boolean) sw.getGameRules().get(MagicDriveMod.ENABLE_PORTAL_TRANSIT)) {
			return PortalTransitOutcome.NONE;
		}
		if (isOnPortalCooldown()) {
			return PortalTransitOutcome.NONE;
		}
		if (tickCount - lastTransitRejectTick < TRANSIT_REJECT_THROTTLE_TICKS) {
			return PortalTransitOutcome.NONE;
		}
		// Only hits on a nether portal become transit attempts. Other hard hits return NONE and
		// are treated as normal collisions.
		if (hit.hitState() != null && PortalTransitGateway.isNetherPortal(hit.hitState())) {
			if (currentSpeed == 0f) {
				return PortalTransitOutcome.NONE;
			}
			return attemptPortalTransitAt(sw, hit.hitPos(), currentSpeed > 0f ? 1 : -1);
		}
		return PortalTransitOutcome.NONE;
	}

}
