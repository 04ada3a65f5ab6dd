package net.galbenix.mod.entity;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;

public class ShipEntity extends Entity {

    // Result of an attempt to carry the ship through a portal.
    private enum PortalTransitOutcome { NONE, STOPPED, TRANSITED }

    // Debug-render flag, synced to clients from the debug-render game rule every tick.
    private static final EntityDataAccessor<Boolean> DEBUG_RENDER =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);

    // Wind direction synced server→client; updated from WindState every tick (cheap float compare).
    private static final EntityDataAccessor<Float> WIND_DIRECTION =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    // Synced from the wind-matters game rule so clients know when sail force is active.
    private static final EntityDataAccessor<Boolean> WIND_MATTERS =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);

    // ── Perf phase profiler — accumulates per-phase time and logs the averages every 100 ticks.
    //    Off unless the DEBUG_SHIP_PERF game rule is set; when off it costs one boolean read per tick.
    private static volatile boolean TICK_PROFILE_ENABLED = false;
    /**
     * The order must match the phaseSumNs indexes used in tick(). TOTAL must stay last at index
     * 16, and the array length sets the accumulator size.
     */
    private static final String[] PH_NAMES = {"super","setup","chunks","rstBar","rstLad","rstWat",
            "wPhys","sail","carve","lava","barriers","proj","tow","dismount","physics","motion","TOTAL"};
    private final long[] phaseSumNs = new long[PH_NAMES.length];
    private int phaseSamples = 0;

    // ── Ship state ──────────────────────────────────────────────────────────
    /**
     * AABB the ship occupies in local space, before rotation by {@code heading}.
     */
    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);

    // Ship heading (yaw in degrees)
    protected float heading;

    // Forward/reverse speed along the heading direction (blocks/tick; negative = backward)
    protected float currentSpeed = 0f;

    /**
     * World-frame transform of the ship: pivot position plus the cosine and sine of its heading.
     */
    public record ShipPose(double cx, double cy, double cz, double cos, double sin) {
        /** local{0,0,0} → world pivot; rotation by {@code heading}. */
        public Vec3 toWorld(Vec3 local) {
            // Rotation about the vertical axis, then translation. Example: cos = 0, sin = 1 sends
            // local (1, 0, 0) to (cx, cy, cz + 1). y is only shifted, never rotated.
            return new Vec3(
                    cx + local.x * cos - local.z * sin,
                    cy + local.y,
                    cz + local.x * sin + local.z * cos);
        }
        /** Rotation-only (no translation): direction transform for offsets and directions. */
        public Vec3 rotateOnly(Vec3 local) {
            return new Vec3(local.x * cos - local.z * sin, local.y,
                            local.x * sin + local.z * cos);
        }
        public Vec3 toLocal(Vec3 world) {
            double dx = world.x - cx, dz = world.z - cz;
            // Inverse of toWorld: subtract the pivot, then apply the transposed rotation. With cos
            // = 0, sin = 1, world (cx, cy, cz + 1) returns to local (1, 0, 0).
            return new Vec3(dx * cos + dz * sin, world.y - cy, -dx * sin + dz * cos);
        }
    }

    // Vertical velocity (blocks/tick; positive = rising)
    protected double verticalVelocity = 0;

    // True while the ship is decelerating to a stop.
    protected boolean stopping = false;

    // Ticks without a driver aboard; auto-stop fires after 100 (5 s).
    protected int emptyTicks = 0;

    // UUID of the ship's driver; null when the ship has none.
    private java.util.UUID driverUuid;

    // Local-space offsets of seated passengers, keyed by entity id.
    private final Map<Integer, Vec3> passengerOffsets = new HashMap<>();

    // Dismounted entities held in place while the ship moves, with their local-space positions.
    private final Map<net.minecraft.world.entity.Entity, net.minecraft.world.phys.Vec3> heldEntities = new java.util.LinkedHashMap<>();
    private int sailTicks = 0;

    /** Triggers a one-time sweep for load-time orphans on the next server tick. */
    private boolean needsLoadTimeOrphanSweep = false;

    /** Triggers a one-time restore of towed-mob flags on the next server tick. */
    private boolean needsTowFlagRestore = false;

    /**
     * Ship-local position of the fence each towed mob is leashed to, keyed by mob UUID.
     */
    private final Map<java.util.UUID, net.minecraft.core.BlockPos> leashFenceByMobId = new HashMap<>();

    /**
     * Ship-local offsets of the mobs currently towed by this ship, keyed by mob UUID.
     */
    private final Map<java.util.UUID, Vec3> towedMobOffsets = new HashMap<>();

    /** Original heading (degrees) of each towed mob, used to rotate it as the ship turns:
     *  entityYaw = originalYaw + (shipYaw − originalShipHeading). */
    private final Map<java.util.UUID, Float> towedMobOriginalYaw = new HashMap<>();

    /** UUIDs of boats carried as passengers. */
    private final Set<java.util.UUID> boatPassengerUuids = new HashSet<>();

    /** Chunks currently force-loaded for this ship. */
    private final Set<ChunkPos> forcedChunks = new HashSet<>();

    /**
     * Entities that just dismounted, mapped to their remaining grace ticks. Each is moved back to
     * its pinned local offset every tick until the grace runs out; {@link #dismountGracePos} stores that offset.
     */
    private final Map<net.minecraft.world.entity.Entity, Integer> dismountGraceEntities = new java.util.LinkedHashMap<>();
    /**
     * Holds the pinned local offset for each entity in dismountGraceEntities, under the same
     * entity key.
     */
    private final Map<net.minecraft.world.entity.Entity, Vec3> dismountGracePos = new java.util.HashMap<>();

    // Client-side interpolation handler (vanilla boat pattern).
    // Without this, the client renders the ship at its discrete server position,
    // causing visible stuttering.
    private net.minecraft.world.entity.InterpolationHandler interpolator =
            new net.minecraft.world.entity.InterpolationHandler(this, 5);

    // ── Tick ────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // The start time and the super.tick() timing are taken before the profiling game rule is
        // read, because the flag is only known after that read. TOTAL therefore includes
        // super.tick().
        long _tProfStart = System.nanoTime();
        long _tSuper = System.nanoTime();
        super.tick();
        long _superNs = System.nanoTime() - _tSuper;
        // Advance interpolation before the client/server split.
        this.interpolator.interpolate();
        // Everything below runs only on the server; the ServerLevel cast relies on this return.
        if (level().isClientSide()) {
            tickClientInterpolation();
            return;
        }
        ServerLevel serverWorld = (ServerLevel) level();
        // Refresh the profiling flag (server game rule, default OFF) once per tick.
        TICK_PROFILE_ENABLED = MagicDriveMod.DEBUG_SHIP_PERF != null
                && serverWorld.getGameRules().get(MagicDriveMod.DEBUG_SHIP_PERF);
        if (TICK_PROFILE_ENABLED) phaseSumNs[0] += _superNs;
        long _tPhase = TICK_PROFILE_ENABLED ? System.nanoTime() : 0L;

        // Debug render: push gamerule state into the synced tracker (no-op when unchanged).
        boolean dbgRule = MagicDriveMod.DEBUG_SHIP_RENDER != null
                && serverWorld.getGameRules().get(MagicDriveMod.DEBUG_SHIP_RENDER);
        if (entityData.get(DEBUG_RENDER).booleanValue() != dbgRule) {
            entityData.set(DEBUG_RENDER, dbgRule);
        }
        // Sync current wind direction + windMatters so clients know the wind and when sail force is active.
        float windDeg = net.galbenix.mod.wind.WindState.getDirectionDegrees();
        // Exact float comparison; the set call only happens when the value differs.
        if (entityData.get(WIND_DIRECTION).floatValue() != windDeg) entityData.set(WIND_DIRECTION, windDeg);
        boolean wm = serverWorld.getGameRules().get(MagicDriveMod.WIND_MATTERS);
        if (entityData.get(WIND_MATTERS).booleanValue() != wm) entityData.set(WIND_MATTERS, wm);

        sailTicks++;
        ensureGhastDriveBodies(serverWorld);
        syncDriverTrackerFromPassengers();
        // Periodic rebroadcast: every 40 ticks, re-send each passenger's offset and the passenger
        // list to all players tracking this ship, so observers that missed the mount-time sends catch up.
        if (tickCount % 40 == 0 && !getPassengers().isEmpty()) {
            for (net.minecraft.world.entity.Entity p : getPassengers()) {
                Vec3 off = passengerOffsets.get(p.getId());
                if (off != null) broadcastPassengerOffset(p.getId(), off);
            }
            // Re-send the passenger list so late observers learn the correct mount.
            net.minecraft.network.protocol.Packet<?> mountPacket =
                    new net.minecraft.network.protocol.game.ClientboundSetPassengersPacket(this);
            for (net.minecraft.server.level.ServerPlayer observer
                    : net.fabricmc.fabric.api.networking.v1.PlayerLookup.tracking(this)) {
                observer.connection.send(mountPacket);
            }
        }
        if (TICK_PROFILE_ENABLED) { phaseSumNs[1] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        // ── Always-on machinery (runs even while stopping) ──

        // Force-load the chunks the ship needs, or release them when the game rule is off.
        if (MagicDriveMod.SHIP_FORCE_CHUNKS == null
                || serverWorld.getGameRules().get(MagicDriveMod.SHIP_FORCE_CHUNKS)) {
            updateForcedChunks(serverWorld);
        } else if (!forcedChunks.isEmpty()) {
            releaseForcedChunks(serverWorld);
        }
        if (TICK_PROFILE_ENABLED) { phaseSumNs[2] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        // One-time sweep for orphans left over from before this entity was loaded.
        if (needsLoadTimeOrphanSweep) {
            // The flag is cleared before the sweep, so the sweep is not repeated on the next tick
            // even if it throws.
            needsLoadTimeOrphanSweep = false;
            sweepLoadTimeOrphans(serverWorld);
        }

        // One-time restore of the towed flag on mobs after load.
        if (needsTowFlagRestore) {
            // The flag is cleared first, so the restore runs at most once per load.
            needsTowFlagRestore = false;
            restoreTowFlagsAfterLoad(serverWorld);
        }

        restoreBarriers(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[3] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        if (TICK_PROFILE_ENABLED) { phaseSumNs[4] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        restoreCarvedWater(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[5] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        tickWaterPhysics();
        if (TICK_PROFILE_ENABLED) { phaseSumNs[6] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        tickIcebreakerSweep(serverWorld);
        tickSailStage();
        if (TICK_PROFILE_ENABLED) { phaseSumNs[7] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        carveWater(serverWorld);
        reconcilePlacedLights(serverWorld);
        sweepFootprintOrphanLights(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[8] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        paveLavaWake(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[9] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        interceptIncomingProjectiles(serverWorld);
        // Index 10 (barriers) is skipped here. It is filled at the end of tick(), after the
        // barrier placement calls.
        if (TICK_PROFILE_ENABLED) { phaseSumNs[11] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        // Passengers: keep aquatic ones from drowning and all of them from burning.
        for (net.minecraft.world.entity.Entity passenger : getPassengers()) {
            // Air is refilled every tick, so aquatic passengers never run out while carried out of
            // water.
            if (passenger instanceof net.minecraft.world.entity.animal.fish.WaterAnimal fish) {
                fish.setAirSupply(fish.getMaxAirSupply());
            }
            if (passenger.getRemainingFireTicks() > 0) passenger.setRemainingFireTicks(0);
        }
        // Keep towed mobs from burning.
        if (!towedMobOffsets.isEmpty()) {
            for (java.util.UUID uuid : towedMobOffsets.keySet()) {
                net.minecraft.world.entity.Entity mob = serverWorld.getEntity(uuid);
                // A null mob here means it is not in this level. It is skipped; release only
                // happens in the tow loop.
                if (mob != null && !mob.isRemoved() && mob.getRemainingFireTicks() > 0) {
                    mob.setRemainingFireTicks(0);
                }
            }
        }
        // Keep carried boats from burning.
        if (!boatPassengerUuids.isEmpty()) {
            for (java.util.UUID uuid : boatPassengerUuids) {
                net.minecraft.world.entity.Entity p = serverWorld.getEntity(uuid);
                if (p != null && !p.isRemoved() && p.getRemainingFireTicks() > 0) {
                    p.setRemainingFireTicks(0);
                }
            }
        }
        // Tow each attached mob: mobs leashed to a fence outside the hull trail behind the fence;
        // all others follow their ship-local offset rigidly. Gone or dead mobs are released.
        if (!towedMobOffsets.isEmpty()) {
            // Compute ship kinematics once per tick.
            ShipPose pose = currentPose();
            float shipYawRad = (float)Math.toRadians(heading);
            // Forward is (-sin, cos) of the heading. Heading 0 points to +Z; heading 90 points to
            // -X. Example: heading 90, speed 0.2 gives shipVel (-0.2, verticalVelocity, 0).
            Vec3 shipVel = new Vec3(-Math.sin(shipYawRad) * currentSpeed,
                                     verticalVelocity,
                                     Math.cos(shipYawRad) * currentSpeed);
            // Unit vector along the ship's forward direction; mobs trail opposite to it.
            double motionDirX = -Math.sin(shipYawRad);
            double motionDirZ =  Math.cos(shipYawRad);

            // An explicit iterator lets it.remove() drop the current entry mid-loop. The other
            // per-mob maps are not being iterated, so they are removed by key.
            Iterator<Map.Entry<java.util.UUID, Vec3>> it = towedMobOffsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<java.util.UUID, Vec3> e = it.next();
                net.minecraft.world.entity.Entity mob = serverWorld.getEntity(e.getKey());
                // A mob crossing a portal is absent while the ship is on portal cooldown; keep the
                // tow alive then. Any other missing, removed or dead mob is released.
                boolean isDead = mob instanceof net.minecraft.world.entity.LivingEntity lMob && lMob.isDeadOrDying();
                // A missing mob during portal cooldown keeps every map entry. Outside cooldown the
                // same null falls through to release below. isDead is already false for a null
                // mob.
                if (mob == null && isOnPortalCooldown()) continue;
                if (mob == null || mob.isRemoved() || isDead) {
                    // Mob despawned or died while towed  -  clean up the leash lines so phantom
                    // lines don't persist on clients.
                    if (mob != null) {
                        removeLeashRenderPair(mob.getId());
                        for (net.minecraft.server.level.ServerPlayer p
                                : net.fabricmc.fabric.api.networking.v1.PlayerLookup.tracking(ShipEntity.this)) {
                            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p,
                                    new net.galbenix.mod.network.LeashSnapPayload(this.getId(), mob.getId()));
                        }
                    }
                    leashFenceByMobId.remove(e.getKey());
                    it.remove();
                    towedMobOriginalYaw.remove(e.getKey());
                    continue;
                }
                BlockPos fenceRel = leashFenceByMobId.get(e.getKey());
                Vec3 storedOff = e.getValue();
                // When the stored offset is inside localCollisionBox, the mob is inside the hull
                // and follows its ship-local offset instead of trailing the fence.
                boolean mobInsideHull = localCollisionBox != null
                        && storedOff.x + 0.5 >= localCollisionBox.minX && storedOff.x + 0.5 <= localCollisionBox.maxX
                        && storedOff.y          >= localCollisionBox.minY && storedOff.y          <= localCollisionBox.maxY
                        && storedOff.z + 0.5 >= localCollisionBox.minZ && storedOff.z + 0.5 <= localCollisionBox.maxZ;
                if (fenceRel != null && !mobInsideHull) {
                    // Convert the fence's ship-local block position to world coordinates.
                    Vec3 fenceWorld = pose.toWorld(new Vec3(fenceRel.getX(), fenceRel.getY() + 0.5, fenceRel.getZ()));
                    double fenceX = fenceWorld.x, fenceY = fenceWorld.y, fenceZ = fenceWorld.z;
                    boolean isHappyGhast = mob instanceof net.minecraft.world.entity.animal.happyghast.HappyGhast;
                    boolean isBlimp = this instanceof BlimpEntity;

                    // Trail distance behind the fence grows with speed and is capped at 9 blocks.
                    // Ghasts and other wide mobs keep a minimum gap scaled by their bbox; ghasts
                    // towed by a blimp get 2 extra blocks.
                    float trailDist;
                    if (isHappyGhast) {
                        float mobHalfWidth = (float)(mob.getBoundingBox().getXsize() * 0.5);
                        float blimpGhastBoost = isBlimp ? 2.0f : 0.0f;
                        // Ghast trail example: a bbox 4 wide gives half-width 2, so the floor is 6
                        // blocks (8 on a blimp); at speed 0.1 the speed term is 3.5 and the floor
                        // wins, and at 0.3 it is 10.5 and the cap of 9 wins.
                        trailDist = Math.min(9.0f, Math.max(4.0f + mobHalfWidth + blimpGhastBoost,
                                                              Math.abs(currentSpeed) * 35.0f));
                    } else if (isBlimp) {
                        // Non-ghast mobs on a blimp have no minimum gap: at speed 0 the target
                        // sits on the fence's XZ, and at 0.2 it is 4 blocks back.
                        trailDist = (float) Math.min(9.0, Math.abs(currentSpeed) * 20.0);
                    } else {
                        float mobHalfWidth = (float)(mob.getBoundingBox().getXsize() * 0.5);
                        // Other mobs keep at least 4 blocks plus half their width; a mob 0.9 wide
                        // gets 4.45, which the speed term passes above about 0.127 blocks/tick.
                        trailDist = Math.min(9.0f, Math.max(4.0f + mobHalfWidth,
                                                              Math.abs(currentSpeed) * 35.0f));
                    }
                    // Subtracting the forward vector puts the target behind the fence. A negative
                    // speed still uses the forward vector, because trailDist comes from the
                    // absolute speed.
                    double targetX = fenceX - motionDirX * trailDist;
                    double targetZ = fenceZ - motionDirZ * trailDist;

                    double targetY;
                    if (mob instanceof AbstractBoat && !isBlimp) {
                        // Keeping the mob's own y makes newY equal cur.y, so only x and z are
                        // lerped.
                        targetY = mob.getY(); // hold altitude — floating boat bobs in place
                    } else if (isHappyGhast) {
                        // Ghast hovers 2 blocks above the hull bottom.
                        double hullBottom = getY() + (localCollisionBox != null ? localCollisionBox.minY : 0);
                        targetY = hullBottom + 2.0;
                    } else if (isBlimp) {
                        // Blimp: hang 8 blocks below the fence, but never below the terrain.
                        double hangY = fenceY - 8.0;
                        // Terrain height is sampled at the trail target's XZ, not at the fence.
                        int terrainTop = realTerrainTopY(serverWorld,
                                (int) Math.floor(targetX), (int) Math.floor(targetZ));
                        targetY = Math.max(hangY, terrainTop);
                    } else {
                        // Fall back to ship-local altitude.
                        net.minecraft.world.phys.Vec3 localOff = e.getValue();
                        // Altitude uses the ship's y plus the stored offset y; the pose is not
                        // applied here.
                        targetY = this.getY() + localOff.y;
                    }

                    // Move 15% of the way toward the target each tick to smooth sudden direction changes.
                    Vec3 cur = mob.trackingPosition();
                    // Each tick closes 15% of the remaining gap. A 10-block gap moves 1.5 blocks
                    // this tick and is down to about 2 blocks after 10 ticks, since 0.85^10 ≈ 0.2.
                    double LERP = 0.15;
                    double newX = cur.x + (targetX - cur.x) * LERP;
                    double newY = cur.y + (targetY - cur.y) * LERP;
                    double newZ = cur.z + (targetZ - cur.z) * LERP;

                    // Cap XZ distance from fence origin to ≤ 10 blocks.
                    double dx = newX - fenceX, dz = newZ - fenceZ;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // The clamp runs after the lerp. Because trailDist never exceeds 9, it only
                    // acts when the mob lags behind. dist > 10 also rules out dividing by zero.
                    // Example: dx = 12, dz = 0 gives newX = fenceX + 10.
                    if (dist > 10.0) {
                        newX = fenceX + dx / dist * 10.0;
                        newZ = fenceZ + dz / dist * 10.0;
                    }
                    mob.setPos(newX, newY, newZ);
                    // Trailing mobs move at half the ship's velocity; boats towed by a water ship
                    // get no vertical velocity.
                    boolean waterShipBoat = (mob instanceof AbstractBoat) && !isBlimp;
                    // Trailing mobs get half the ship's velocity. Boats towed by a water ship get
                    // zero vertical velocity.
                    mob.setDeltaMovement(shipVel.x * 0.5, waterShipBoat ? 0.0 : shipVel.y * 0.5, shipVel.z * 0.5);
                    // Marks the mob so its new position and velocity are sent to clients.
                    mob.needsSync = true;
                    // Face ghasts along the ship's heading.
                    if (mob instanceof net.minecraft.world.entity.animal.happyghast.HappyGhast ghastMob) {
                        ghastMob.setYRot(heading);
                        ghastMob.setYBodyRot(heading);
                        ghastMob.setYHeadRot(heading);
                    }
                } else {
                    // No fence, or the mob is inside the hull: lock to the ship-local offset.
                    Vec3 localOff = e.getValue();
                    Vec3 w2 = pose.toWorld(localOff);
                    mob.setPos(w2.x, w2.y, w2.z);
                    mob.setDeltaMovement(shipVel);
                    mob.needsSync = true;
                    // Full rotation: add yaw delta to original along-ship rotation.
                    Float origYaw2 = towedMobOriginalYaw.get(e.getKey());
                    if (origYaw2 != null) {
                        // Yaw follows the ship's turn since towing began. Example: original yaw
                        // 30, ship yaw 100 and original heading 90 give 40. This uses getYRot(),
                        // not the heading field.
                        float newYaw = origYaw2 + (this.getYRot() - getOriginalHeading());
                        mob.setYRot(newYaw);
                        if (mob instanceof net.minecraft.world.entity.LivingEntity le) {
                            le.setYBodyRot(newYaw);
                            le.setYHeadRot(newYaw);
                        }
                    }
                }

            }
        }

        // Hold dismounted entities in place while the ship moves.
        if (!heldEntities.isEmpty()) {
            holdDismountedEntities();
        }
        if (TICK_PROFILE_ENABLED) { phaseSumNs[12] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        // Re-pin entities in their dismount grace period; restore their physics when the grace ends.
        if (!dismountGraceEntities.isEmpty()) {
            ShipPose pose = currentPose();
            dismountGraceEntities.entrySet().removeIf(dismountEntry -> {
                net.minecraft.world.entity.Entity e = dismountEntry.getKey();
                // A removed entity leaves both maps without its physics being restored. Both grace
                // maps are kept in step on every exit path.
                if (e.isRemoved()) { dismountGracePos.remove(e); return true; }
                net.minecraft.world.phys.Vec3 localOffset = dismountGracePos.get(e);
                if (localOffset != null) {
                    // Feet land 0.5 above the pinned offset.
                    net.minecraft.world.phys.Vec3 w = pose.toWorld(localOffset);
                    // Feet are placed 0.5 above the pinned offset's world position.
                    double tx = w.x, ty = w.y + 0.5, tz = w.z;
                    e.setPos(tx, ty, tz);
                    freezeEntityVelocity(e);
                    // ServerPlayers also get teleportTo() so their client sees the position change.
                    if (e instanceof net.minecraft.server.level.ServerPlayer spe) {
                        // setPos alone does not move a player on their own client; teleportTo
                        // sends the change.
                        spe.teleportTo(tx, ty, tz);
                    }
                }
                // A stored count of N re-pins the entity N times. An entry of 1 is pinned once and
                // then released in the same tick. The <= 0 test also releases entries stored at 0
                // or below.
                int remaining = dismountEntry.getValue() - 1;
                if (remaining <= 0) {
                    // Grace expired: restore physics so the entity can walk off normally.
                    e.noPhysics = false;
                    e.setNoGravity(false);
                    dismountGracePos.remove(e);
                    return true;
                }
                dismountEntry.setValue(remaining);
                return false;
            });
        }

        // ── Auto-stop: fire after 5 seconds with no driver ───────────────────
        checkAutoStop();

        // ── Stopping state: keep decelerating instead of running normal motion.
        if (stopping) { tickStopping(serverWorld); return; }

        // ── Portal transit (gated by the portal-transit game rule) ──────────
        if (MagicDriveMod.ENABLE_PORTAL_TRANSIT == null ||
                serverWorld.getGameRules().get(MagicDriveMod.ENABLE_PORTAL_TRANSIT)) {
            PortalTransitOutcome outcome = tryPortalTransit(serverWorld);
            if (outcome == PortalTransitOutcome.TRANSITED) return;
            // STOPPED zeroes speed at once, unlike beginStopping(), which decelerates over later
            // ticks.
            if (outcome == PortalTransitOutcome.STOPPED) { currentSpeed = 0f; return; }
        }

        // ── Safety stop when the ship is in a portal block without transiting ─
        if (isInPortalBlock(serverWorld, net.minecraft.core.BlockPos.containing(trackingPosition()))) {
            MagicDriveMod.LOGGER.info("Ship entered portal at {} \u2014 auto-stopping", trackingPosition());
            beginStopping();
            return;
        }

        // ── Physics step ─────────────────────────────────────────────────────
        if (TICK_PROFILE_ENABLED) { phaseSumNs[13] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        tickPhysicsStep();
        if (TICK_PROFILE_ENABLED) { phaseSumNs[14] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }

        detectDeckWalkers();
        pruneDeckWalkers();
        assistStairWalk(serverWorld);

        tickMotion(serverWorld);
        if (TICK_PROFILE_ENABLED) { phaseSumNs[15] += System.nanoTime() - _tPhase; _tPhase = System.nanoTime(); }
        placePlayerBarriers(serverWorld);
        placeLadderBarriers(serverWorld);
        if (TICK_PROFILE_ENABLED) {
            phaseSumNs[10] += System.nanoTime() - _tPhase;
            phaseSumNs[16] += System.nanoTime() - _tProfStart; // full tick() wall time
            phaseSamples++;
            // Averages divide by the fixed 100, which equals phaseSamples at this point. Example:
            // a 250,000,000 ns sum prints 2.50 ms. Each sum is cleared as it is printed.
            if (phaseSamples >= 100) {
                StringBuilder sb = new StringBuilder("[TickProfile] avg(ms) over ").append(100).append(" ticks:");
                for (int i = 0; i < PH_NAMES.length; i++) {
                    sb.append(' ').append(PH_NAMES[i]).append('=')
                      .append(String.format("%.2f", phaseSumNs[i] / (double) 100 / 1_000_000.0));
                    phaseSumNs[i] = 0;
                }
                MagicDriveMod.LOGGER.info(sb.toString());
                phaseSamples = 0;
            }
        }
    }

    // ── Auto-stop: fires when no driver has been present for 5 seconds ──────

    /** Starts stopping after 5 seconds with no driver aboard. Does nothing while already stopping. */
    protected void checkAutoStop() {
        // emptyTicks is not reset while stopping, so it stays at 100 or more until a driver is
        // found aboard.
        if (stopping) return; // already decelerating; let it finish
        boolean driverPresent = false;
        if (driverUuid != null) {
            for (net.minecraft.world.entity.Entity p : getPassengers()) {
                if (driverUuid.equals(p.getUUID())) { driverPresent = true; break; }
            }
        }
        // A null driverUuid also counts as driverless, so a ship with no driver starts stopping
        // after 100 ticks.
        if (!driverPresent) {
            emptyTicks++;
            if (emptyTicks >= 100) { // 5 s @ 20 tps
                MagicDriveMod.LOGGER.info("Auto-stopping driverless ship at {}", trackingPosition());
                beginStopping();
            }
        } else {
            emptyTicks = 0;
        }
    }

    /** Stops the ship when its driver dismounts. */
    protected void onDriverDismounted() {
        beginStopping();
    }

    /** True if the driver is currently among the ship's passengers. */
    public boolean isDriverPresent() {
        if (driverUuid == null) {
            return false;
        }
        for (net.minecraft.world.entity.Entity p : getPassengers()) {
            if (driverUuid.equals(p.getUUID())) {
                return true;
            }
        }
        return false;
    }

}
