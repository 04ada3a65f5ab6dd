package net.galbenix.mod.entity;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.ship.CollisionHandler;
import net.galbenix.mod.ship.PortalTransitGateway;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.ShipPhysics;

public class ShipEntity extends Entity {

    /** World-space transform applied to ship-local coordinates. Use {@link #toWorld}
     *  for positions, {@link #rotateOnly} for relative vectors (offsets, velocities). */
    public record ShipPose(
            double cx, double cy, double cz, double cos, double sin) {
        public Vec3 toWorld(Vec3 local) {
            return new Vec3(
                    cx + local.x * cos - local.z * sin,
                    cy + local.y,
                    cz + local.x * sin + local.z * cos);
        }
        public Vec3 rotateOnly(Vec3 local) {
            return new Vec3(
                    local.x * cos - local.z * sin,
                    local.y,
                    local.x * sin + local.z * cos);
        }
        /**
         * This is the inverse of toWorld: it translates first, then rotates by the transpose.
         * Example: with cos 0 and sin 1, toWorld maps local (1,0,0) to (cx, cy, cz+1), and toLocal
         * maps that point back to (1,0,0).
         */
        public Vec3 toLocal(Vec3 world) {
            double dx = world.x - cx;
            double dz = world.z - cz;
            return new Vec3(
                    dx * cos + dz * sin,
                    world.y - cy,
                    -dx * sin + dz * cos);
        }
    }

    public enum WaterStatus { IN_WATER, UNDER_WATER, ON_LAND, IN_AIR }

    // === FIELDS ===
    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);

    // === PHYSICS FIELDS ===

    protected float heading;
    protected float currentSpeed = 0.0f;
    /** Whether forward thrust was applied in the last physics step. */
    protected boolean thrustForward = false;
    private float thrustForce = 0.0f;
    private float reverseThrust = 0.0f;
    private float effectiveTurnRate = 1.8f;

    private int lowestSailRelY = Integer.MAX_VALUE;
    private float windVariation = 0.0f;
    private float windVariationTarget = 0.0f;
    private int windTimer = 0;

    // === WATER / SHIP MODE FIELDS ===
    /** Medium the ship floats on. */
    private ShipMode shipMode = ShipMode.WATER;
    protected WaterStatus waterStatus = WaterStatus.IN_WATER;
    protected double waterLevel = 0.0;
    protected double verticalVelocity = 0.0;
    protected double draftDepth = 1.0;
    private int fluidSurfaceY = Integer.MIN_VALUE;

    // === COMMON STATE ===

    protected boolean stopping = false;

    // === INPUT FIELDS ===
    protected boolean inputForward = false;
    protected boolean inputBack = false;
    protected boolean inputLeft = false;
    protected boolean inputRight = false;
    // === HELD ENTITIES ===
    /** Entities held by the ship, each with its associated position. */
    private final java.util.Map<net.minecraft.world.entity.Entity, Vec3> heldEntities
            = new java.util.LinkedHashMap<>();
    private boolean canBreakIce = false;
    // Sweep direction in ship-local XZ coordinates. Default forward = +Z.
    private boolean iceForwardAxisIsZ = true;
    private int iceForwardSign = 1;
    private int iceWaterlineLocalY = 0;
    private int iceBowCoord = 0;
    private int icePerpMin = 0;
    private int icePerpMax = 0;
    /** Signed forward coordinate of the bow's leading edge, indexed by
     *  perp - icePerpMin. Integer.MIN_VALUE marks a column without hull. */
    private int[] iceBowFrontByPerp = new int[0];
    /** Cooldown ticks after ice was cleared — while > 0, thrust is halved
     *  and speed capped. */
    private int iceBreakingTicks = 0;
    // One-shot debug flags — flip true after the first sweep / first ice contact so we don't spam logs.
    private boolean iceDiagFirstSweep = false;
    private boolean iceDiagFirstIce = false;

    private Entity teleportCrewMember(Entity ent, ServerLevel destLevel, Vec3 pos, float yaw) {
        Entity moved = PortalTransitGateway.teleport(ent, destLevel, pos, Vec3.ZERO, yaw);
        // If the teleport returns null, the original entity is kept and receives the cooldown.
        Entity result = (moved != null) ? moved : ent;
        // 300 ticks of portal cooldown on the entity that ends up at the destination.
        result.setPortalCooldown(300);
        return result;
    }

    /** Logs a rejected portal transit and tells every player aboard. */
    private void sendHelmMessage(String text) {
        // Logged at info level, so rejections appear without debug logging enabled.
        net.galbenix.mod.MagicDriveMod.LOGGER.info("[PortalTransit] rejected: {}", text);
        net.minecraft.network.chat.Component msg =
                net.minecraft.network.chat.Component.literal(text);
        for (net.minecraft.world.entity.Entity e : getPassengers()) {
            // Only server players aboard are told; other passengers get nothing.
            if (e instanceof net.minecraft.server.level.ServerPlayer sp) {
                sp.sendSystemMessage(msg, false);
            }
        }
    }


    // === PHYSICS TICK ===
    protected float preStepHeading = 0.0f;

    protected void tickPhysicsStep() {
        // WIND SYSTEM: periodic variation
        preStepHeading = heading;

        // windTimer starts at 0, so the first step picks a target straight away.
        windTimer--;
        if (windTimer <= 0) {
            // The target falls in [-0.1, 0.1), and a new one is chosen every 100 to 199 ticks.
            windVariationTarget = (random.nextFloat() * 2.0f - 1.0f) * 0.1f;
            windTimer = 100 + random.nextInt(100);
        }
        // Eases 2% of the remaining gap per tick. Example: moving from 0 toward 0.1, the first
        // tick adds 0.002.
        windVariation += (windVariationTarget - windVariation) * 0.02f;

        // Sails-submerged effective caps + ice-break derate. Derive into per-tick
        // effective forces; don't mutate thrustForce/reverseThrust so they recover
        // when sails surface again.
        float effThrust = thrustForce;
        float effReverse = reverseThrust;
        // Integer.MAX_VALUE means no sail position is known, and then the submerged cap never
        // applies.
        boolean sailsSubmerged = lowestSailRelY != Integer.MAX_VALUE
                && (getY() + lowestSailRelY) <= waterLevel;
        if (sailsSubmerged) {
            float submergedMax = 0.0014999986f;
            effThrust = Math.min(thrustForce, submergedMax);
            effReverse = Math.min(reverseThrust, submergedMax);
        }
        if (iceBreakingTicks > 0) {
            // The double product is narrowed back to float by the compound assignment.
            effThrust *= 0.5;
            effReverse *= 0.5;
        }

        // Heading into the wind: upwind yaw = (270 - wind direction) + 180.
        // Within 50° of upwind, forward thrust blends toward reverse thrust,
        // fully so at 40° or less.
        if (level() instanceof ServerLevel sw && sw.getGameRules().get(net.galbenix.mod.MagicDriveMod.WIND_MATTERS)) {
            float windMcYaw = 270.0f - net.galbenix.mod.wind.WindState.getDirectionDegrees();
            float upwindYaw = (windMcYaw + 180.0f);
            // wrapDegrees keeps the difference in [-180, 180), so the absolute value is the
            // shortest angle, from 0 to 180.
            float angleToUpwind = Math.abs(Mth.wrapDegrees(heading - upwindYaw));
            if (angleToUpwind < 50.0f) {
                float t = (angleToUpwind <= 40.0f) ? 0.0f
                          : (angleToUpwind - 40.0f) / 10.0f;
                // Linear blend between the two forces. Example: at 45° from upwind, t = 0.5,
                // giving the midpoint of effReverse and effThrust; at 40° or less, only effReverse
                // remains.
                effThrust = effReverse + t * (effThrust - effReverse);
            }
        }

        // Per-medium drag.
        float baseDrag = switch (waterStatus) {
            case IN_WATER, UNDER_WATER -> 0.97f; // slippery: water
            case ON_LAND -> 0.90f;               // grippy: grounded
            case IN_AIR -> 0.99f;                // light: air barely resists
        };

        // Back input overrides forward, and stopping disables both.
        boolean thrustEnabled = inputForward && !stopping && !inputBack;
        boolean backEnabled = inputBack && !stopping;
        this.thrustForward = thrustEnabled;
        ShipPhysics.State nextPose = ShipPhysics.step(
                new ShipPhysics.State(heading, currentSpeed),
                new ShipPhysics.Inputs(inputLeft, inputRight, thrustEnabled, backEnabled),
                new ShipPhysics.Constants(effectiveTurnRate, effThrust, effReverse, baseDrag, windVariation));
        heading = nextPose.heading();
        currentSpeed = nextPose.currentSpeed();

        // Ice-break cap: while iceBreakingTicks > 0, limit speed to half of the
        // speed the current thrust force would sustain.
        if (iceBreakingTicks > 0 && thrustForce > 0f) {
            // This uses the base thrustForce rather than effThrust, so the cap does not shrink
            // when sails are submerged. It clamps reverse speed as well as forward speed.
            float maxBpt = (thrustForce / 0.029999971f) * 0.5f;
            if (currentSpeed > maxBpt) currentSpeed = maxBpt;
            if (currentSpeed < -maxBpt) currentSpeed = -maxBpt;
        }
    }

    /**
     * Clears ice overlapping the hull and ice ahead of the bow.
     */
    private void tickIcebreakerSweep(ServerLevel world) {
        // Only water ships that aren't blimps sweep ice.
        if (shipMode != ShipMode.WATER || this instanceof BlimpEntity) {
            // Every early return still counts the cooldown down, so the half-thrust penalty
            // expires even when no sweep runs.
            if (iceBreakingTicks > 0) iceBreakingTicks--;
            return;
        }
        // Every 8 ticks, re-check whether the hull sits where it is cold enough to snow.
        if ((tickCount % 8) == 0) {
            hullBiomeCanFreeze = computeHullBiomeCanFreeze(world);
            if (hullBiomeCanFreeze) {
                // Clear ice the hull currently overlaps near the waterline.
                Set<BlockPos> overlapping =
                        computeCollisionPositions(trackingPosition());
                int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
                clearIceAtHullCells(world, overlapping, worldWaterlineY, 2);
            }
        }
        if (hullBiomeCanFreeze && currentSpeed < 0.05f && (tickCount % 40) == 0) {
            // Slow ship in a freezing area: every 40 ticks, clear ice in the
            // hull cells down to far below the waterline.
            Set<BlockPos> overlapping =
                    computeCollisionPositions(trackingPosition());
            int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
            // Depth 64 reaches far below the waterline, unlike the 2-block clears elsewhere.
            clearIceAtHullCells(world, overlapping, worldWaterlineY, 64);
        }
        if (!canBreakIce) {
            if (iceBreakingTicks > 0) iceBreakingTicks--;
            return;
        }
        boolean forwardIntent = inputForward && !inputBack && !stopping;
        // Sweep only when there is actual motion OR active forward intent,
        // so it already fires while the ship is still accelerating.
        if (currentSpeed < 0.05f && !forwardIntent) {
            if (iceBreakingTicks > 0) iceBreakingTicks--;
            return;
        }
        ShipPose pose = currentPose();
        // Scan up to 3 cells past the bow's leading edge in every hull column
        // (plus one column on each side) around the waterline and clear ice.
        int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
        BlockPos firstCleared = null;
        int clearedCount = 0;
        // Diagnostic rows are only built until both one-shot log messages have been written.
        boolean wantDiag = !iceDiagFirstSweep || !iceDiagFirstIce;
        java.util.List<String> diagRows = wantDiag ? new java.util.ArrayList<>() : null;
        boolean diagSawIce = false;
        for (int perp = icePerpMin - 1; perp <= icePerpMax + 1; perp++) {
            int idx = perp - icePerpMin;
            int frontSigned;
            if (idx >= 0 && idx < iceBowFrontByPerp.length) {
                int v = iceBowFrontByPerp[idx];
                if (v == Integer.MIN_VALUE) continue; // no hull in this column
                frontSigned = v;
            } else {
                // The extra column on each side borrows the nearest edge column's bow front. If
                // that edge has no hull, or the array is empty, it falls back to iceBowCoord *
                // iceForwardSign.
                int adj = (idx < 0) ? 0 : (iceBowFrontByPerp.length - 1);
                int v = iceBowFrontByPerp.length == 0 ? Integer.MIN_VALUE : iceBowFrontByPerp[adj];
                frontSigned = (v == Integer.MIN_VALUE) ? iceBowCoord * iceForwardSign : v;
            }
            // Look up to 3 cells past the bow's leading edge.
            for (int forwardOffset = 1; forwardOffset <= 3; forwardOffset++) {
                // frontSigned is measured along the forward direction (local coordinate times
                // iceForwardSign), so adding the offset always moves ahead of the bow, and
                // multiplying by the sign converts back to local. Example: sign -1 with the bow
                // edge at local z = -5 gives frontSigned 5; offset 1 gives 6, which is local z =
                // -6.
                int fwdLocal = (frontSigned + forwardOffset) * iceForwardSign;
                int localX = iceForwardAxisIsZ ? perp : fwdLocal;
                int localZ = iceForwardAxisIsZ ? fwdLocal : perp;
                // Local Y is 0 because only the world X and Z are used; the row height comes from
                // worldWaterlineY. floor rounds negative coordinates toward the correct block.
                Vec3 wc = pose.toWorld(new Vec3(localX, 0, localZ));
                int floorX = (int) Math.floor(wc.x);
                int floorZ = (int) Math.floor(wc.z);
                // Y-span [waterline+1 .. waterline-2].
                for (int dy = -1; dy <= 2; dy++) {
                    // dy from -1 to 2 covers y from waterline+1 down to waterline-2, four cells
                    // per forward offset.
                    BlockPos pos = new BlockPos(floorX, worldWaterlineY - dy, floorZ);
                    BlockState here = world.getBlockState(pos);
                    boolean iceLike = isIceLikeBlock(here);
                    if (diagRows != null) {
                        diagRows.add(String.format("(fwd=%d,perp=%d,%s,%s)",
                                forwardOffset, perp, pos.toShortString(),
                                here.getBlock().getDescriptionId()));
                        if (iceLike) diagSawIce = true;
                    }
                    if (iceLike) {
                        breakIceCell(world, pos);
                        if (firstCleared == null) firstCleared = pos;
                        clearedCount++;
                    }
                }
            }
        }
        if (clearedCount > 0) {
            world.playSound(null, firstCleared, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.8f);
            // Half-force cooldown after any clear; refreshed every tick the
            // sweep finds ice.
            iceBreakingTicks = 10;
        } else if (iceBreakingTicks > 0) {
            iceBreakingTicks--;
        }
        if (diagRows != null) {
            if (!iceDiagFirstSweep) {
                MagicDriveMod.LOGGER.debug(
                        "[Icebreaker.scan] first sweep — shipPos=({},{},{}), yaw={}, waterlineWorldY={}, currentSpeed={}, cleared={}. Cells: {}",
                        String.format("%.2f", getX()), String.format("%.2f", getY()), String.format("%.2f", getZ()),
                        String.format("%.1f", getYRot()), worldWaterlineY,
                        String.format("%.3f", currentSpeed), clearedCount, diagRows);
                iceDiagFirstSweep = true;
            }
            if (diagSawIce && !iceDiagFirstIce) {
                MagicDriveMod.LOGGER.debug(
                        "[Icebreaker.scan] first ice contact — shipPos=({},{},{}), yaw={}, waterlineWorldY={}, cleared={}. Cells: {}",
                        String.format("%.2f", getX()), String.format("%.2f", getY()), String.format("%.2f", getZ()),
                        String.format("%.1f", getYRot()), worldWaterlineY, clearedCount, diagRows);
                iceDiagFirstIce = true;
            }
        }
    }

    /** Whether any sampled hull column (the four box corners and the center)
     *  is cold enough to snow at the waterline height. */
    private boolean hullBiomeCanFreeze = true; // seed: assume yes until first sample

    private boolean computeHullBiomeCanFreeze(ServerLevel world) {
        AABB localBox = this.localCollisionBox;
        // Without a collision box, the hull is treated as able to freeze.
        if (localBox == null) return true; // no box: assume it can freeze
        int seaLevel = world.getSeaLevel();
        int y = (int) Math.floor(getY() + iceWaterlineLocalY);
        AABB box = localBox.move(getX(), getY(), getZ());
        // Five sample columns: the four floored box corners and the ship's own position, all at
        // the waterline height.
        int[][] xz = {
                {(int) Math.floor(box.minX), (int) Math.floor(box.minZ)},
                {(int) Math.floor(box.maxX), (int) Math.floor(box.minZ)},
                {(int) Math.floor(box.minX), (int) Math.floor(box.maxZ)},
                {(int) Math.floor(box.maxX), (int) Math.floor(box.maxZ)},
                {(int) Math.floor(getX()),  (int) Math.floor(getZ())}
        };
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int[] c : xz) {
            m.set(c[0], y, c[1]);
            if (world.getBiome(m).value().coldEnoughToSnow(m, seaLevel)) return true;
        }
        return false;
    }

    private static boolean isIronAt(Map<Long, BlockState> row, int perp, int fwd) {
        // The key packs perp into the high 32 bits and fwd into the low 32 bits, each shifted by
        // 0x40000000 so that moderate negative values stay non-negative. Example: perp 0, fwd -1
        // gives high 0x40000000 and low 0x3FFFFFFF.
        BlockState s = row.get((((long) (perp + 0x40000000)) << 32)
                | ((fwd + 0x40000000) & 0xFFFFFFFFL));
        return s != null && s.is(Blocks.IRON_BLOCK);
    }

    private static boolean isIceLikeBlock(BlockState s) {
        return s.is(Blocks.ICE)
                || s.is(Blocks.PACKED_ICE)
                || s.is(Blocks.BLUE_ICE)
                || s.is(Blocks.FROSTED_ICE);
    }

    /** Clear one iced cell at {@code pos}: water below the waterline, air
     *  otherwise, plus any snow layer on top, with snowball particles. */
    private void breakIceCell(ServerLevel world, BlockPos pos) {
        // Compares the block's integer Y with the double waterLevel, so a cell whose Y is below
        // waterLevel becomes water.
        BlockState replacement = pos.getY() < waterLevel
                ? Blocks.WATER.defaultBlockState()
                : Blocks.AIR.defaultBlockState();
        // 34: update clients, suppress drops
        world.setBlock(pos, replacement, 34);
        BlockPos above = pos.above();
        if (world.getBlockState(above).is(Blocks.SNOW)) {
            world.setBlock(above, Blocks.AIR.defaultBlockState(), 34);
        }
        world.sendParticles(net.minecraft.core.particles.ParticleTypes.ITEM_SNOWBALL,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                4, 0.2, 0.2, 0.2, 0.05);
    }

    /** Hull-yaw sweep: when this step changed the ship's heading, the rotated
     *  hull footprint may overlap iced cells the pre-rotation hull didn't.
     *  Intersect the rotated hull against iced cells at the waterline and clear. */
    private void tickIcebreakerYawSweep(ServerLevel world) {
        if (!canBreakIce) return;
        // Exact float comparison, so any rotation in this tick's physics step triggers a re-sweep.
        // This relies on preStepHeading being set at the start of tickPhysicsStep.
        if (heading == preStepHeading) return;
        int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
        // Rotated hull footprint vs iced cells near the waterline.
        Set<BlockPos> rotated = computeCollisionPositions(trackingPosition());
        if (clearIceAtHullCells(world, rotated, worldWaterlineY, 2) > 0) {
            iceBreakingTicks = 10;
        }
    }

    /** Reactive fallback: after a HARD_OBSTACLE hit on ice, clear the iced
     *  cells outside the current hull footprint and re-check once. Mutates
     *  {@code stateCache} on successful clears so the re-check sees fresh cell
     *  state. Returns refreshed CollisionInfo; returns the original if nothing
     *  was clearable. */
    private CollisionHandler.CollisionInfo icebreakerReactiveClear(
            ServerLevel world,
            Set<BlockPos> currentPositions,
            Set<BlockPos> probePositions,
            java.util.Map<BlockPos, BlockState> stateCache,
            CollisionHandler.CollisionInfo info) {
        if (!canBreakIce) return info;
        // Only forward motion triggers a reactive clear; a stopped or reversing ship keeps the
        // original collision result.
        if (currentSpeed <= 0f) return info;
        if (info.result() != CollisionHandler.CollisionResult.HARD_OBSTACLE) return info;
        if (info.hitState() == null || !isIceLikeBlock(info.hitState())) return info;

        int worldWaterlineY = (int) Math.floor(getY() + iceWaterlineLocalY);
        BlockPos firstCleared = null;
        int clearedCount = 0;
        for (BlockPos pos : probePositions) {
            // Only cells outside the current hull and no higher than waterline+1 are cleared here.
            // There is no lower depth limit, unlike clearIceAtHullCells.
            if (currentPositions.contains(pos)) continue;        // inside the current hull
            if (pos.getY() > worldWaterlineY + 1) continue;     // above the waterline
            if (!isIceLikeBlock(world.getBlockState(pos))) continue;
            breakIceCell(world, pos);
            // Drop the cleared cell from the cache so the re-check below reads the new water or
            // air state instead of the stale ice.
            if (stateCache != null) stateCache.remove(pos);
            if (firstCleared == null) firstCleared = pos;
            clearedCount++;
        }
        if (clearedCount == 0) return info;
        world.playSound(null, firstCleared, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.8f);
        iceBreakingTicks = 10;
        MagicDriveMod.LOGGER.debug(
                "[Icebreaker.reactive] cleared {} probe-blocked ice cells (first={}, originalHit={})",
                clearedCount, firstCleared.toShortString(), info.hitPos().toShortString());
        // Re-run the same movement check once with the cleared cells. The result may still be a
        // hard obstacle.
        return CollisionHandler.checkMovement(world, currentPositions, probePositions,
                getFluidBlock(), stateCache, lavaCollisionAboveY());
    }

    /** Clears ice in the given hull cells and in the cell just below each of
     *  them, limited to waterline+1 down to waterline-depthBelow. Plays one
     *  break sound if anything was cleared.
     *
     *  @param depthBelow how many blocks below worldWaterlineY ice is cleared
     *  @return the number of cells cleared */
    private int clearIceAtHullCells(ServerLevel world,
                                     Set<BlockPos> hullCells,
                                     int worldWaterlineY,
                                     int depthBelow) {
        BlockPos firstCleared = null;
        int clearedCount = 0;
        for (BlockPos pos : hullCells) {
            if (isHullIceCandidate(world, pos, worldWaterlineY, depthBelow)) {
                breakIceCell(world, pos);
                if (firstCleared == null) firstCleared = pos;
                clearedCount++;
            }
            // Below-hull neighbor: also check the cell right under each hull
            // cell, unless that cell is itself part of the hull.
            BlockPos below = pos.below();
            // A below-cell that is itself a hull cell gets checked on its own turn in the loop, so
            // it is skipped here.
            if (!hullCells.contains(below)
                    && isHullIceCandidate(world, below, worldWaterlineY, depthBelow)) {
                breakIceCell(world, below);
                if (firstCleared == null) firstCleared = below;
                clearedCount++;
            }
        }
        if (clearedCount > 0) {
            world.playSound(null, firstCleared, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.8f);
        }
        return clearedCount;
    }

    /** Y-range + ice-block check used by {@link #clearIceAtHullCells}. */
    private boolean isHullIceCandidate(ServerLevel world, BlockPos pos,
                                       int worldWaterlineY, int depthBelow) {
        // Accepted Y-range is [waterline - depthBelow, waterline + 1]. Example: waterline 62 with
        // depthBelow 2 covers y 60 through 63.
        if (pos.getY() > worldWaterlineY + 1) return false;
        if (pos.getY() < worldWaterlineY - depthBelow) return false;
        return isIceLikeBlock(world.getBlockState(pos));
    }

    // === WATER and LAVA PHYSICS ===

    /** Per-tick buoyancy physics for water and lava ships. */
    protected void tickWaterPhysics() {
        double vyBefore = verticalVelocity;
        double yBefore = getY();

        waterStatus = detectWaterStatus();

        // Lava ships: the waterline only ratchets up to the fluid surface.
        if (shipMode == ShipMode.LAVA && fluidSurfaceY != Integer.MIN_VALUE
                && (waterStatus == WaterStatus.IN_WATER || waterStatus == WaterStatus.UNDER_WATER)) {
            // fluidSurfaceY + 1 is the top face of the surface fluid block. The level is only ever
            // raised here, never lowered.
            double newLevel = fluidSurfaceY + 1;
            if (newLevel > waterLevel) waterLevel = newLevel;
        }

        switch (waterStatus) {
            case IN_WATER, UNDER_WATER -> {
                // Buoyancy spring pulling the hull bottom toward waterLevel - draftDepth.
                double hullBottom = getY() + localCollisionBox.minY;
                double targetHullBottom = waterLevel - draftDepth;
                double displacement = targetHullBottom - hullBottom;
                // Spring gain is 0.03 per block of error. Example: a hull bottom 1 block above
                // target gives displacement -1, so velocity changes by -0.03, then -0.0255 after
                // 0.85 damping.
                verticalVelocity += displacement * 0.03;
                // Heavier damping while stopping with entities held, so vertical
                // wobble settles within a few ticks.
                double damping = (stopping && !heldEntities.isEmpty()) ? 0.4 : 0.85;
                verticalVelocity *= damping;
            }
            case ON_LAND -> verticalVelocity = 0.0;
            // In air there is no spring, only a constant 0.04 pull per tick, bounded by the clamp
            // below.
            case IN_AIR -> verticalVelocity -= 0.04;
        }
        // Limits vertical motion to half a block per tick in either direction, whatever the
        // medium.
        verticalVelocity = Mth.clamp(verticalVelocity, -0.5, 0.5);

        // Per-tick buoyancy debug: dump only when the spring is moving a non-trivial
        // amount, so quiet settling doesn't drown the console at 20 Hz.
        if (net.galbenix.mod.MagicDriveMod.DEBUG_BUOYANCY != null
                && level() instanceof ServerLevel sw
                && Boolean.TRUE.equals(sw.getGameRules().get(net.galbenix.mod.MagicDriveMod.DEBUG_BUOYANCY))
                && Math.abs(verticalVelocity) > 0.005) {
            // Uses the Y captured at the start of the tick so the log matches the spring input.
            double hullBottom = yBefore + localCollisionBox.minY;
            double targetHullBottom = waterLevel - draftDepth;
            double displacement = targetHullBottom - hullBottom;
            MagicDriveMod.LOGGER.info(
                    "[Buoyancy] ship={} status={} y={} hullBottom={} waterLevel={} target={} displacement={} vyBefore={} vyAfter={} draft={}",
                    getId(), waterStatus,
                    String.format("%.3f", yBefore),
                    String.format("%.3f", hullBottom),
                    String.format("%.3f", waterLevel),
                    String.format("%.3f", targetHullBottom),
                    String.format("%.3f", displacement),
                    String.format("%.4f", vyBefore),
                    String.format("%.4f", verticalVelocity),
                    String.format("%.2f", draftDepth));
        }
    }

}
