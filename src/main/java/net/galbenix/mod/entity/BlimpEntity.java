package net.galbenix.mod.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.BalloonFoot;
import net.galbenix.mod.ship.BlimpAssembler;
import net.galbenix.mod.ship.CollisionHandler;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Blimp ship entity — inherits all rendering, interaction, and lifecycle
 * from ShipEntity. Overrides movement physics to provide:
 * <ul>
 *   <li>Forward/reverse thrust with steering (left/right to turn)</li>
 *   <li>Controlled ascent and descent</li>
 *   <li>Passive drift-down when no one is piloting</li>
 * </ul>
 */
public class BlimpEntity extends ShipEntity {

    // Ascent clamps.
    public static final float MAX_DESCENT_BPS     = 5.0f;
    public static final float MAX_CLIMB_BPS       = 5.0f;
    public static final float MIN_CLIMB_BPS       = 1.0f;
    /** Lit-campfire-weight to total-weight ratio at which climb reaches its max. */
    public static final float CLIMB_RATIO_FOR_MAX = 0.02f;

    /** Passive auto-descent rate when no player drives the blimp. */
    public static final float DRIFT_DOWN_BPS = 1.5f;

    /** Descent cap while deck walkers are aboard. */
    public static final float SAFE_DESCENT_BPS = DRIFT_DOWN_BPS;

    // ── Forward / reverse speed (bps) ────────────────────────────────────
    /** Default forward top speed ceiling. */
    public static final float MAX_FORWARD_BPS = 10.0f;
    /** Forward top speed floor. */
    public static final float MIN_FORWARD_BPS = 1.0f;
    /** Thruster-to-envelope ratio at which forward speed reaches its ceiling. */
    public static final float FORWARD_RATIO_FOR_MAX = 0.006666667f;
    /** Reverse cap as a fraction of the forward top speed. */
    public static final float REVERSE_RATIO = 0.5f;
    /** Per-tick speed persistence — physics velocity decay. */
    public static final float HORIZONTAL_DRAG = 0.9f;
    /** Yaw rate (degrees per tick) for steering. */
    public static final float YAW_PER_TICK = 1.5f;
    /**
     * Number of consecutive blocked ticks (obstacle or water surface) a
     * descending blimp holds before stopping entirely. At 20 ticks/sec,
     * 10 ticks = ~500 ms.
     */
    private static final int LAND_TICKS = 10;

    /**
     * World Y floor for passive drift-down in the End, where there is no
     * ground below the islands.
     */
    private static final double END_DRIFT_FLOOR_Y = 35.0;

    // ── Per-tick caps (server tick = 1/20 s) ─────────────────────────────
    public static final float MAX_DESCENT_PER_TICK = MAX_DESCENT_BPS / 20f;
    /** Per-tick passive drift-down (1.5 b/s / 20). */
    public static final float DRIFT_DOWN_PER_TICK  = DRIFT_DOWN_BPS / 20f;
    /** Per-tick safe descent cap for deck passengers. */
    public static final float SAFE_DESCENT_PER_TICK = SAFE_DESCENT_BPS / 20f;
    private float maxForwardPerTick = 0.0f;
    private float maxReversePerTick = 0.0f;
    private float forwardThrustPerTick = 0.0f;
    private float reverseThrustPerTick = 0.0f;

    /** Per-tick climb cap, set from the assembler analysis. */
    private float maxClimbPerTick    = 0.0f;

    /** Consecutive ticks a descent has been blocked by an obstacle or water. */
    private int groundContactTicks = 0;

    /** Sugar consumed per drive per flying tick. */
    private static final float SUGAR_BURN_PER_TICK = 0.00024999998f;

    /**
     * Per-drive fractional sugar accumulator. Drives drain at a slow base
     * rate per flight tick; when the accumulator crosses 1.0, whole sugar
     * is removed from that drive's stored {@code SugarLevel} (clamped at zero).
     */
    private final Map<BlockPos, Float> fractionalSugarByDrive = new HashMap<>();

    public BlimpEntity(EntityType<?> type, Level world) {
        super(type, world);
    }

    /**
     * Snapshot the assembler's analysis into this entity.
     *
     * <p>Forward max is power-against-load at {@link #FORWARD_RATIO_FOR_MAX}
     * with floor {@link #MIN_FORWARD_BPS} and ceiling = the
     * {@link MagicDriveMod#MAX_AIRSHIP_SPEED} gamerule.
     *
     * <p>Climb follows the same shape against {@code litCampfireWeight} at
     * {@link #CLIMB_RATIO_FOR_MAX} with floor {@link #MIN_CLIMB_BPS} and
     * ceiling 5.0 bps. Reverse is a fixed fraction of forward; descent is
     * a constant.
     */
    public void applyPhysicsProfile(BlimpAssembler.Analysis analysis) {
        // Forward — power-against-load. Missing thruster ⇒ no thrust.
        if (analysis.thrusters() == 0 || analysis.envelopeVolume() <= 0) {
            // With no thrusters or envelope, forward and reverse caps and both thrusts end up
            // zero.
            maxForwardPerTick = 0.0f;
        } else {
            float maxFwdBps = 10.0f;
            if (level() instanceof ServerLevel sl) {
                // The gamerule is read only on the server and is floored at 1 bps. Elsewhere the
                // ceiling stays at 10 bps.
                maxFwdBps = Math.max(
                        1.0f, sl.getGameRules().get(MagicDriveMod.MAX_AIRSHIP_SPEED));
            }
            // FORWARD_RATIO_FOR_MAX is about 1/150, so one thruster per 150 envelope units reaches
            // the ceiling. For example, 2 thrusters on 600 gives ratio 0.00333 and t = 0.5. With a
            // 10 bps ceiling that is 1 + 0.5 * 9 = 5.5 bps, or 0.275 per tick.
            double ratio = (double) analysis.thrusters() / analysis.envelopeVolume();
            double t = Math.min(1.0, ratio / FORWARD_RATIO_FOR_MAX);
            double bps = 1.0 + t * (maxFwdBps - 1.0f);
            maxForwardPerTick = (float) (bps / 20.0);
        }
        maxReversePerTick = maxForwardPerTick * REVERSE_RATIO;
        // Thrust applied per tick, matching the share lost to drag.
        forwardThrustPerTick = maxForwardPerTick * (1.0f - HORIZONTAL_DRAG);
        reverseThrustPerTick = maxReversePerTick * (1.0f - HORIZONTAL_DRAG);

        // Climb — power-against-load against the heavy set (lit campfires).
        if (analysis.litCampfires() == 0 || analysis.weight() <= 0) {
            // With no lit campfires, holding ascend gives vy 0.
            maxClimbPerTick = 0.0f;
        } else {
            // For example, a campfire-weight share of 0.01 gives t = 0.5 and climb 1 + 0.5 * 4 = 3
            // bps, or 0.15 per tick. Any share of 0.02 or more gives the 5 bps ceiling.
            double ratio = analysis.litCampfireWeight() / analysis.weight();
            double t = Math.min(1.0, ratio / CLIMB_RATIO_FOR_MAX);
            double bps = 1.0 + t * (MAX_CLIMB_BPS - MIN_CLIMB_BPS);
            maxClimbPerTick = (float) (bps / 20.0);
        }

        net.galbenix.mod.MagicDriveMod.LOGGER.info(
                "[BlimpPhysics] caps resolved — forward={} bps, reverse={} bps, climb={} bps, descent={} bps",
                String.format("%.2f", maxForwardPerTick * 20f),
                String.format("%.2f", maxReversePerTick * 20f),
                String.format("%.2f", maxClimbPerTick * 20f),
                String.format("%.2f", MAX_DESCENT_BPS));
    }

    // ── Caps in blocks per second ────────────────────────────────────────
    public float getMaxForwardBps() { return maxForwardPerTick * 20f; }
    public float getMaxReverseBps() { return maxReversePerTick * 20f; }
    public float getMaxClimbBps()   { return maxClimbPerTick   * 20f; }

    @Override
    public void applyLeashTowSpeedPenalty() {
        int count = getLeashedFenceCount();
        // Each leashed fence beyond four takes 1 bps off the top speed, with a floor of 1 bps. For
        // example, 7 fences on a 10 bps ship gives 7 bps, a scale of 0.7. All four values use the
        // same scale so the thrust-to-cap ratio, and therefore the terminal speed, stays matched.
        // Climb is not penalised.
        int penalty = Math.max(0, count - 4);
        if (penalty == 0) return;
        double currentBps = maxForwardPerTick * 20.0;
        // A ship with no forward cap has nothing to penalise, and returning here also avoids
        // dividing by zero below.
        if (currentBps <= 0) return;
        double penalized = Math.max(1.0, currentBps - penalty);
        double scale = penalized / currentBps;
        maxForwardPerTick  = (float) (maxForwardPerTick * scale);
        maxReversePerTick  = (float) (maxReversePerTick * scale);
        forwardThrustPerTick = (float) (forwardThrustPerTick * scale);
        reverseThrustPerTick = (float) (reverseThrustPerTick * scale);
        net.galbenix.mod.MagicDriveMod.LOGGER.debug(
                "[LeashTow:Blimp] count={}, penalty={} bps, top {} → {} bps",
                count, penalty, String.format("%.1f", currentBps), String.format("%.1f", penalized));
    }
    // persistence — blimp-specific caps
    @Override
    protected void addAdditionalSaveData(ValueOutput view) {
        super.addAdditionalSaveData(view);
        // Caps are saved after any leash penalty, so a reload restores the penalised values.
        ValueOutput caps = view.child("BlimpCaps");
        caps.putFloat("MaxFwd",   maxForwardPerTick);
        caps.putFloat("MaxRev",   maxReversePerTick);
        caps.putFloat("MaxClimb", maxClimbPerTick);
        caps.putFloat("FwdThr",   forwardThrustPerTick);
        caps.putFloat("RevThr",   reverseThrustPerTick);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        super.readAdditionalSaveData(view);
        // Without the BlimpCaps child the fields keep their current values (zero on a new entity).
        view.child("BlimpCaps").ifPresent(caps -> {
            maxForwardPerTick        = caps.getFloatOr("MaxFwd",   0.0f);
            maxReversePerTick        = caps.getFloatOr("MaxRev",   0.0f);
            maxClimbPerTick          = caps.getFloatOr("MaxClimb", 0.0f);
            forwardThrustPerTick     = caps.getFloatOr("FwdThr",   0.0f);
            reverseThrustPerTick     = caps.getFloatOr("RevThr",   0.0f);
        });
    }

    // ── Base-class hooks that don't apply to blimps ─────────────────────

    /** Blimps fly — no water physics. */
    @Override protected void tickWaterPhysics() { }

    /** Blimps fly — the lava crash check is for ground ships. */
    @Override protected Integer lavaCollisionAboveY() { return Integer.MIN_VALUE; }

    /** Blimps fly over water — they don't carve or pave it. */
    @Override protected void carveWater(ServerLevel world) { }
    @Override protected void restoreCarvedWater(ServerLevel world) { }
    @Override protected void paveLavaWake(ServerLevel world) { }

    @Override protected void checkAutoStop() { }

    @Override protected void onDriverDismounted() { }

    @Override protected void tickPhysicsStep() { }

    @Override protected int getMovingLerpDuration() { return 1; }
    @Override protected int getIdleLerpDuration()   { return 1; }

    @Override
    protected void tickMotion(ServerLevel serverWorld) {
        boolean piloted = isDriverPresent();
        boolean anyoneDismounted = hasAnyDeckWalker();

        double vx = 0.0;
        double vy = 0.0;
        double vz = 0.0;
        // Set true when the descent has hit a water surface. Forces a
        // horizontal stop and counts toward landing — the same path the
        // hard-obstacle case uses.
        boolean waterContact = false;

        // Fraction of ghast drives that still hold sugar; scales forward
        // and reverse thrust and top speed.
        float liveDriveRatio = computeLiveDriveRatio();

        if (piloted) {
            // Update heading first so the velocity vector below uses this
            // tick's facing direction.
            if (inputLeft && !inputRight) {
                // Java's % keeps the sign of the dividend, so the extra +360 and second % keep
                // heading in [0, 360).
                heading = ((heading - YAW_PER_TICK) % 360f + 360f) % 360f;
            }
            if (inputRight && !inputLeft) {
                heading = ((heading + YAW_PER_TICK) % 360f + 360f) % 360f;
            }

            // Velocity decay + thrust ramp.
            currentSpeed *= HORIZONTAL_DRAG;
            if (inputForward && !inputBack) {
                currentSpeed += forwardThrustPerTick * liveDriveRatio;
            } else if (inputBack && !inputForward) {
                currentSpeed -= reverseThrustPerTick * liveDriveRatio;
            }
            // Top speed scales with the same drive ratio that gates thrust —
            // a half-supplied set of drives caps the ship at half top speed
            // even though the stored maxForwardPerTick value is unchanged.
            float effMaxFwd = maxForwardPerTick * liveDriveRatio;
            float effMaxRev = maxReversePerTick * liveDriveRatio;
            if (currentSpeed > effMaxFwd)  currentSpeed = effMaxFwd;
            if (currentSpeed < -effMaxRev) currentSpeed = -effMaxRev;
            // Below 0.002 per tick (0.04 bps), speed snaps to zero so drag decay reaches a true
            // stop.
            if (Math.abs(currentSpeed) < 0.002f) currentSpeed = 0.0f;

            // Horizontal velocity from new heading + current speed.
            double rad = Math.toRadians(heading);
            // At heading 0 motion is +Z, and at heading 90 it is -X, matching the game's yaw
            // convention.
            vx = -Math.sin(rad) * currentSpeed;
            vz =  Math.cos(rad) * currentSpeed;

            // Ascent at the climb cap (0 with no lit campfires).
            if (inputAscend && !inputDescend) {
                // With both ascend and descend held, neither branch runs and vy stays 0.
                vy = maxClimbPerTick;
            }
            // Descent at the max descent rate.
            if (inputDescend && !inputAscend) {
                vy = -MAX_DESCENT_PER_TICK;
            }
            // Deck walkers aboard cap descent at the safe rate.
            if (anyoneDismounted && vy < -SAFE_DESCENT_PER_TICK) {
                vy = -SAFE_DESCENT_PER_TICK;
            }

            // Stop the descent at the water surface under any balloon foot.
            if (vy < 0) {
                double clamped = clampVyToWaterSurface(serverWorld, vy);
                // The clamp never returns less than vy. A larger value means a foot met water.
                if (clamped > vy) {
                    waterContact = true;
                    vy = clamped;
                }
            }
        } else {
            // Velocity decay — coast to a stop when no one is piloting.
            currentSpeed *= HORIZONTAL_DRAG;
            if (Math.abs(currentSpeed) < 0.002f) currentSpeed = 0.0f;
            double rad = Math.toRadians(heading);
            vx = -Math.sin(rad) * currentSpeed;
            vz =  Math.cos(rad) * currentSpeed;

            // Stop once any balloon foot rests on water, ground or
            // another ship.
            if (anyBalloonFootOnGround(serverWorld)) {
                beginStopping();
                return;
            }

            // Deck walkers hold altitude; otherwise drift down, clamped
            // to a fixed floor in the End's void.
            if (anyoneDismounted) {
                vy = 0.0;
            } else {
                vy = -DRIFT_DOWN_PER_TICK;
                double floorY = voidDescentFloorY(serverWorld);
                // NaN marks dimensions with no floor. Without a collision box the floor clamp is
                // skipped.
                if (!Double.isNaN(floorY) && localCollisionBox != null) {
                    double hullMinY = localCollisionBox.move(trackingPosition()).minY;
                    // The floor only limits the drop and never lifts the hull. At minY 35.04 with
                    // vy -0.075, vy becomes -0.04 and the hull lands on 35. A hull already below
                    // the floor gets min(0, positive) = 0 and holds.
                    if (hullMinY + vy <= floorY) {
                        vy = Math.min(0.0, floorY - hullMinY);
                    }
                }
            }
        }

        // Set before the idle return so clients see zero vertical speed while hovering.
        verticalVelocity = vy;

        // Idle — no velocity. Apply heading + sync fields, push passenger
        // positions, return.
        boolean moving = Math.abs(vx) > 0.0001
                      || Math.abs(vy) > 0.0001
                      || Math.abs(vz) > 0.0001;
        // Per-drive fractional sugar burn, only while the ship is
        // actually flying and not stopping.
        if (moving && !stopping) burnDriveSugar();
        // Yaw change this tick, for carrying deck entities. Heading can change without movement
        // (turning on the spot), so such a tick goes on to carry deck entities by the turn. A tick
        // with water contact goes on, to count toward landing.
        float yawDelta = net.minecraft.util.Mth.wrapDegrees(heading - yRotO);
        if (!moving && Math.abs(yawDelta) <= 0.0001f && !waterContact) {
            entityData.set(MOVING, false);
            entityData.set(SHIP_SPEED, 0f);
            entityData.set(SYNCED_HEADING, heading);
            setYRot(heading);
            syncPassengerPositions();
            return;
        }

        // Moving — collision check against the blimp's blocks.
        Vec3 currentPos = trackingPosition();
        Vec3 nextPos = currentPos.add(vx, vy, vz);

        Set<BlockPos> currentWorld = computeCollisionPositions(currentPos);
        Set<BlockPos> nextWorld    = computeCollisionPositions(nextPos);

        // The lavaCollisionAboveY override disables the lava crash logic.
        CollisionHandler.CollisionInfo collide = CollisionHandler.checkMovement(
                serverWorld, currentWorld, nextWorld,
                getFluidBlock(), null, lavaCollisionAboveY());

        // Any hard obstacle cancels all motion for the tick, with no sliding along the free axes.
        // The landing counter resets only on a tick with no obstacle and no water contact. A
        // blocked ascent therefore leaves it unchanged.
        if (collide.result() == CollisionHandler.CollisionResult.HARD_OBSTACLE) {
            reportCollision(serverWorld, collide);
            vx = 0.0;
            vz = 0.0;
            currentSpeed = 0.0f;
            if (vy < 0) {
                // Descending into something — hold position and count
                // toward landing. After LAND_TICKS consecutive blocked
                // ticks the ship stops.
                groundContactTicks++;
                vy = 0.0;
                // At 20 ticks per second, LAND_TICKS of 10 means about half a second of blocked
                // descent before stopping.
                if (groundContactTicks >= LAND_TICKS) {
                    beginStopping();
                    return;
                }
            } else {
                vy = 0.0;
            }
            nextPos = currentPos;
        } else if (waterContact) {
            // Drop intended but water intercepts — zero horizontal motion,
            // count this tick, and descend only by the clamped vy.
            // After LAND_TICKS, beginStopping() pins the structure.
            vx = 0.0;
            vz = 0.0;
            currentSpeed = 0.0f;
            groundContactTicks++;
            if (groundContactTicks >= LAND_TICKS) {
                beginStopping();
                return;
            }
            // A hard obstacle takes precedence over water contact. Here only the clamped vertical
            // step is applied.
            nextPos = currentPos.add(0.0, vy, 0.0);
        } else {
            groundContactTicks = 0;
        }

        Vec3 prevShipPos = currentPos;

        // Move the entity and update heading + synced fields.
        setPos(nextPos);
        setYRot(heading);
        entityData.set(SYNCED_HEADING, heading);
        entityData.set(SHIP_SPEED, currentSpeed);
        entityData.set(MOVING, moving);
        syncPassengerPositions();
        // Carry deck entities by this tick's movement and yaw change.
        carryDeckEntities(trackingPosition().subtract(prevShipPos), yawDelta);
        // Push entities out of the hull's new cells.
        Vec3 motion = new Vec3(vx, vy, vz);
        CollisionHandler.pushEntities(
                serverWorld, this, nextWorld, nextPos, motion, level().getMinY() - 1);
    }

    /**
     * Fixed void-floor Y for the given server level's dimension, or
     * {@link Double#NaN} if the dimension has none. Only the End has one.
     */
    private static double voidDescentFloorY(ServerLevel world) {
        if (world.dimension() == Level.END) return END_DRIFT_FLOOR_Y;
        return Double.NaN;
    }

    /**
     * Returns true if ANY balloon foot on this ship is "sitting on
     * something". Three triggers:
     * <ol>
     *   <li>The foot's cell holds water.</li>
     *   <li>The foot's bottom is at its cell floor and the cell directly
     *       below is real ground (not air, fluid, ship barriers, light,
     *       bubble columns, plant cover or thin snow).</li>
     *   <li>The foot's bottom is at its cell floor and another non-blimp
     *       ShipEntity's bounding box covers the cell below.</li>
     * </ol>
     * Other entity types are ignored.
     */
    private boolean anyBalloonFootOnGround(ServerLevel world) {
        if (shipBlocks.isEmpty()) return false;
        float headingDelta = heading - getOriginalHeading();
        float rad = (float) Math.toRadians(headingDelta);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double shipX = getX(), shipY = getY(), shipZ = getZ();

        // Cache nearby non-blimp ShipEntity boxes once.
        net.minecraft.world.phys.AABB probeBox = getBoundingBox().inflate(2.0);
        // Only ships within 2 blocks of this hull are considered, and other blimps are excluded,
        // so stacked blimps never land on each other.
        java.util.List<ShipEntity> otherShips = world.getEntitiesOfClass(
                ShipEntity.class, probeBox,
                e -> e != this && !(e instanceof BlimpEntity));

        for (StoredBlock sb : shipBlocks) {
            if (!(sb.blockState().getBlock() instanceof BalloonFoot)) continue;
            net.minecraft.core.BlockPos rel = sb.relativePos();
            double rotX = rel.getX() * cos - rel.getZ() * sin;
            double rotZ = rel.getX() * sin + rel.getZ() * cos;

            int wx = (int) Math.floor(shipX + rotX);
            double footBottomY = shipY + rel.getY();
            int wy = (int) Math.floor(footBottomY);
            // With fractional < 0.15 the bottom is at the cell's floor —
            // a real contact case for the ground and ship triggers.
            // Anything higher is a hover and those triggers are skipped.
            // Water at the foot's cell fires regardless.
            double fractional = footBottomY - wy;
            // A bottom within 0.15 of the cell floor counts as resting. For example, a bottom at
            // 64.1 counts and one at 64.3 is a hover.
            boolean atCellFloor = fractional < 0.15;
            int wz = (int) Math.floor(shipZ + rotZ);
            net.minecraft.core.BlockPos footCell =
                    new net.minecraft.core.BlockPos(wx, wy, wz);

            // Water at the foot's cell is always a landing.
            net.minecraft.world.level.block.state.BlockState footState =
                    world.getBlockState(footCell);
            // Water in the foot's own cell lands the ship even while hovering, before the
            // floor-contact test.
            if (footState.getFluidState().is(
                    net.minecraft.tags.FluidTags.WATER)) return true;

            if (atCellFloor) {
                // Genuine solid ground at the cell below — its top face
                // is at y = wy.
                net.minecraft.core.BlockPos below = new net.minecraft.core.BlockPos(wx, wy - 1, wz);
                net.minecraft.world.level.block.state.BlockState bs = world.getBlockState(below);
                // Natural bridge blocks count as plant cover the blimp
                // hovers above — except cactus, which stops the hull.
                boolean isPlantCover = net.galbenix.mod.ship.ShipAssembler
                        .isNaturalBridge(bs) && !bs.is(net.minecraft.world.level.block.Blocks.CACTUS);
                boolean belowIsRealGround = !bs.isAir()
                        && bs.getFluidState().isEmpty()
                        && !(bs.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock)
                        && !(bs.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock)
                        && !bs.is(net.minecraft.world.level.block.Blocks.LIGHT)
                        && !bs.is(net.minecraft.world.level.block.Blocks.BUBBLE_COLUMN)
                        && !isPlantCover
                        // Thin snow layers don't count as landing ground.
                        && !net.galbenix.mod.ship.ShipAssembler.isThinSnowLayer(bs);
                if (belowIsRealGround) return true;
            }
            // Another ship's AABB covers the cell below the foot — the
            // foot rests on its hull.
            if (atCellFloor) {
                net.minecraft.world.phys.AABB footBelowBox =
                        new net.minecraft.world.phys.AABB(wx, wy - 1, wz, wx + 1.0, wy, wz + 1.0);
                for (ShipEntity other : otherShips) {
                    if (other.getBoundingBox().intersects(footBelowBox)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Clamps a downward vy so no balloon foot descends below the top of
     * the first water cell in the column it traverses this tick. Feet
     * already in water are not clamped. Non-negative vy is returned
     * unchanged.
     */
    private double clampVyToWaterSurface(ServerLevel world, double vy) {
        // Only descent can hit water.
        if (vy >= 0) return vy;
        if (shipBlocks.isEmpty()) return vy;
        float headingDelta = heading - getOriginalHeading();
        float rad = (float) Math.toRadians(headingDelta);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double shipX = getX(), shipY = getY(), shipZ = getZ();
        double clampedVy = vy;
        for (StoredBlock sb : shipBlocks) {
            if (!(sb.blockState().getBlock() instanceof BalloonFoot)) continue;
            net.minecraft.core.BlockPos rel = sb.relativePos();
            double rotX = rel.getX() * cos - rel.getZ() * sin;
            double rotZ = rel.getX() * sin + rel.getZ() * cos;
            int wx = (int) Math.floor(shipX + rotX);
            int wz = (int) Math.floor(shipZ + rotZ);
            double footBottomY = shipY + rel.getY();
            double nextFootBottomY = footBottomY + vy;
            int currentWy = (int) Math.floor(footBottomY);
            int nextWy    = (int) Math.floor(nextFootBottomY);
            // Already in water at the current Y — no clamping.
            net.minecraft.world.level.block.state.BlockState curState =
                    world.getBlockState(new net.minecraft.core.BlockPos(wx, currentWy, wz));
            if (curState.getFluidState().is(
                    net.minecraft.tags.FluidTags.WATER)) continue;
            // Scan cells between current and next for the first water
            // block; the foot bottom may go no lower than its top face.
            for (int y = currentWy - 1; y >= nextWy; y--) {
                net.minecraft.world.level.block.state.BlockState bs =
                        world.getBlockState(new net.minecraft.core.BlockPos(wx, y, wz));
                if (bs.getFluidState().is(
                        net.minecraft.tags.FluidTags.WATER)) {
                    double allowedVy = (y + 1.0) - footBottomY;
                    // Across all feet the least negative vy wins, so the first foot to reach water
                    // stops the whole ship.
                    if (allowedVy > clampedVy) clampedVy = allowedVy;
                    break;
                }
            }
        }
        return clampedVy;
    }

    /**
     * Drive-supply ratio for the current tick. Each ghast drive on the
     * hull either has sugar {@code > 0} (running) or is empty. Returns the
     * fraction {@code [0, 1]} of running drives.
     *
     * <p>A ship with no drives at all returns 1.0. Otherwise the ratio is
     * {@code running / total}, and an all-empty hull returns {@code 0.0f}.
     */
    private float computeLiveDriveRatio() {
        int total = 0, live = 0;
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().getBlock() != MagicDriveMod.GHAST_DRIVE_BLOCK) continue;
            total++;
            if (storedSugarLevel(sb) > 0) live++;
        }
        // A hull with no drives keeps full thrust. Drives only throttle ships that carry them.
        if (total == 0) return 1.0f;
        return (float) live / total;
    }

    /**
     * Bleed sugar from each stocked ghast drive at
     * {@link #SUGAR_BURN_PER_TICK}. Empty drives skip the burn entirely.
     */
    private void burnDriveSugar() {
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().getBlock() != MagicDriveMod.GHAST_DRIVE_BLOCK) continue;
            int level = storedSugarLevel(sb);
            // Empty drives accumulate nothing, so a refilled drive starts from its previous
            // fraction.
            if (level <= 0) continue;
            BlockPos rel = sb.relativePos();
            float frac = fractionalSugarByDrive.getOrDefault(rel, 0.0f);
            frac += SUGAR_BURN_PER_TICK;
            // At 0.00025 per tick, one sugar unit drains every 4000 ticks (200 s) per running
            // drive. The fraction is not part of the save data, so partial progress restarts at
            // zero after a reload.
            int decrements = (int) frac;
            if (decrements > 0) {
                int newLevel = Math.max(0, level - decrements);
                writeStoredSugar(sb, newLevel);
                frac -= decrements;
            }
            fractionalSugarByDrive.put(rel, frac);
        }
    }

    /** Stored sugar level of a drive; 6 when it has no NBT snapshot or no stored value. */
    private static int storedSugarLevel(StoredBlock sb) {
        net.minecraft.nbt.CompoundTag nbt = sb.blockEntityNbt();
        // A drive without NBT always reads 6. Writes to it are skipped, so it never drains and
        // always counts as running.
        if (nbt == null) return 6;
        return nbt.getIntOr("SugarLevel", 6);
    }

    /** Persist a new sugar level back to the StoredBlock's BlockEntity NBT.
     *  No-op if the StoredBlock has no NBT snapshot. */
    private static void writeStoredSugar(StoredBlock sb, int level) {
        net.minecraft.nbt.CompoundTag nbt = sb.blockEntityNbt();
        if (nbt == null) return;
        nbt.putInt("SugarLevel", level);
    }
}
