package net.galbenix.mod.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.network.DeckWalkerNudgePayload;
import net.galbenix.mod.network.PassengerOffsetPayload;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Base class for ship entities.
 *
 * Holds the ship's stored blocks, collision box, passenger seat offsets and the
 * carrying of entities that stand on the deck.
 */
public class ShipEntity extends Entity {

    protected List<StoredBlock> shipBlocks = new ArrayList<>();

    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);

    // Local-space positions that contain a ship block.
    private Set<BlockPos> shipRelativePositions = new HashSet<>();

    // Maps local position → index in shipBlocks, for blockstate lookup during deck scans.
    private final Map<BlockPos, Integer> relPosToBlockIndex = new HashMap<>();

    // Yaw in degrees, vanilla convention.
    protected float heading;

    protected float currentSpeed = 0.0f;
    // Water level tracked separately from the entity position.
    protected double waterLevel = 0.0;

    // While true, passengers that dismount are held at their seat offset.
    protected boolean stopping = false;

    // Backward-walk state of a deck walker: walking starts after ≥2 consecutive backward
    // ticks and stops after ≥2 consecutive non-backward ticks. The budget (reset to 1.0 when
    // a walk starts) limits how far one backward walk may move the player.
    private static final class BackwardWalkState {
        int consecutiveBackwardTicks;
        int consecutiveNonBackwardTicks;
        boolean walkingActive;
        double budget = 1.0;
    }

    // The driving player, stored by UUID.
    private UUID driverUuid;

    // Client side: populated by PassengerOffsetPayload so positionRider can use it every frame.
    // Server side: populated directly in addPassenger.
    private final Map<Integer, Vec3> passengerOffsets = new HashMap<>();

    private final Map<Integer, Integer> passengerLookAroundTick = new HashMap<>();

    // Entities held at a ship-local offset after dismounting while the ship is stopping.
    private final Map<Entity, Vec3> heldEntities = new LinkedHashMap<>();

    // Mobs towed along with the ship, keyed by UUID, with their ship-local offsets.
    private final Map<UUID, Vec3> towedMobOffsets = new HashMap<>();

    // Barrier blocks placed around dismount sites, mapped to the block state they replaced.
    private final Map<BlockPos, BlockState> barrierPositions = new HashMap<>();

    // Grace ticks remaining after a dismount, and the seat offset the entity left from.
    private final Map<Entity, Integer> dismountGraceEntities = new LinkedHashMap<>();
    private final Map<Entity, Vec3> dismountGracePos = new HashMap<>();

    // deckWalkerLocal: ship-local (x, deck surface y, z) anchor of each player walking on deck.
    // deckWalkerLastServerY: world Y last used for that player; null on first contact.
    private final Map<UUID, Vec3> deckWalkerLocal = new HashMap<>();
    private final Map<UUID, Double> deckWalkerLastServerY = new HashMap<>();

    private final Map<UUID, Long> deckWalkerLastBarrierTick = new HashMap<>();

    private final Map<UUID, BackwardWalkState> deckWalkerBackwardWalkState = new HashMap<>();

    // While true, removePassenger skips the dismount handling.
    private boolean inPortalTransit = false;

    /**
     * Moves entities on the deck along with the ship's translation and yaw change.
     * Mobs standing on ship blocks are registered as towed mobs; players are tracked as deck
     * walkers and nudged toward their deck anchor; other entities are moved directly.
     */
    protected void carryDeckEntities(Vec3 delta, float yawDeltaDeg) {
        // Below 0.001 blocks of translation (squared length under 1e-6) and 0.001° of turn,
        // nothing is carried, so deck-walker anchors and backward-walk counters are not advanced
        // on such ticks.
        if (delta.lengthSqr() < 1e-6 && Math.abs(yawDeltaDeg) < 0.001f) return;
        AABB hullWorld = localCollisionBox.move(trackingPosition());
        // Search box: hull widened by 21% of its long horizontal axis, floored at the hull bottom
        // or just above the water, and reaching 2 blocks above the hull top.
        double towFloorY = Math.max(hullWorld.minY, waterLevel + 0.01);
        // The pad scales with the longer horizontal side: a hull 10 long and 4 wide gets 2.1 added
        // on every horizontal side.
        double horizPad = 0.21 * Math.max(hullWorld.maxX - hullWorld.minX, hullWorld.maxZ - hullWorld.minZ);
        AABB carryBox = new AABB(
            hullWorld.minX - horizPad, towFloorY,        hullWorld.minZ - horizPad,
            hullWorld.maxX + horizPad, hullWorld.maxY + 2.0, hullWorld.maxZ + horizPad
        );
        // Passengers, other ships, vehicles and held entities are left out because they are
        // positioned elsewhere; moving them here too would move them twice.
        List<Entity> onDeck = level().getEntities(this, carryBox, e ->
            !e.isPassenger() && !(e instanceof ShipEntity) && !(e instanceof VehicleEntity)
            && !heldEntities.containsKey(e)
        );
        double yawRad = Math.toRadians(yawDeltaDeg);
        double cosY = Math.cos(yawRad), sinY = Math.sin(yawRad);
        // shipRelativePositions and ladder checks use the original-heading frame.
        double origHeadRad = Math.toRadians(getOriginalHeading());
        double cosOH = Math.cos(origHeadRad), sinOH = Math.sin(origHeadRad);
        // Ship position before this tick's translation; rotation happens about it in the XZ plane.
        double pivotX = getX() - delta.x;
        double pivotZ = getZ() - delta.z;

        for (Entity e : onDeck) {
            // Untracked mobs inside the hull that stand on a ship block become towed mobs.
            if (e instanceof LivingEntity && !(e instanceof Player) && !towedMobOffsets.containsKey(e.getUUID())) {
                // A mob is only picked up when its feet are inside the hull's XZ footprint; on a
                // blimp it must also stand no more than 0.1 below the hull top.
                if (e.getX() < hullWorld.minX || e.getX() > hullWorld.maxX
                 || e.getZ() < hullWorld.minZ || e.getZ() > hullWorld.maxZ
                 || (this instanceof BlimpEntity && e.getY() < hullWorld.maxY - 0.1)) continue;
                // Sampling 0.05 below the feet lands inside the block the mob stands on, not the
                // air cell its feet occupy.
                Vec3 localUnder = worldToShipLocal(new Vec3(e.getX(), e.getY() - 0.05, e.getZ()));
                BlockPos relUnder = new BlockPos((int)Math.floor(localUnder.x),
                                                (int)Math.floor(localUnder.y),
                                                (int)Math.floor(localUnder.z));
                if (!shipRelativePositions.contains(relUnder)) continue;
                // The offset between tracking positions is added to the ship position before
                // converting, so the stored local offset is relative to the same origin
                // currentPose uses.
                Vec3 worldOff = e.trackingPosition().subtract(this.trackingPosition());
                Vec3 localOffset = currentPose()
                        .toLocal(new Vec3(getX() + worldOff.x, getY() + worldOff.y, getZ() + worldOff.z));
                addTowedMob(e, localOffset);
                continue;
            }

            // Already towed mobs are not carried here.
            if (e instanceof LivingEntity && !(e instanceof Player)) continue;

            double newX = e.getX() + delta.x;
            double newY = e.getY() + delta.y;
            double newZ = e.getZ() + delta.z;

            // Rotate about the ship position by the yaw change.
            if (Math.abs(yawDeltaDeg) > 0.001f) {
                // This is a plain 2D rotation about the ship's post-translation position. At a 90°
                // turn, dx = 1, dz = 0 becomes rotX = 0, rotZ = 1.
                double dx = newX - (pivotX + delta.x);
                double dz = newZ - (pivotZ + delta.z);
                double rotX = dx * cosY - dz * sinY;
                double rotZ = dx * sinY + dz * cosY;
                newX = pivotX + delta.x + rotX;
                newZ = pivotZ + delta.z + rotZ;
            }

            if (e instanceof Player p) {
                // First contact requires the player to be on the ground above a ship block.
                boolean hasAnchor = deckWalkerLocal.containsKey(p.getUUID());
                if (!hasAnchor && !p.onGround()) continue;
                if (!hasAnchor) {
                    Vec3 local = worldToShipLocal(new Vec3(p.getX(), p.getY() - 0.05, p.getZ()));
                    BlockPos relUnder = new BlockPos((int)Math.floor(local.x), (int)Math.floor(local.y), (int)Math.floor(local.z));
                    if (!shipRelativePositions.contains(relUnder)) continue;
                }

                // Player's local position, computed with the yaw from before this tick's rotation.
                float alphaBefore = (float)Math.toRadians(getYRot() - yawDeltaDeg);
                double cosB = Math.cos(alphaBefore), sinB = Math.sin(alphaBefore);
                double wx = e.getX() - pivotX, wz = e.getZ() - pivotZ;
                // This is the inverse of the rotation used for worldX/worldZ below, so an
                // unchanged local anchor maps back to the same deck spot.
                double localXActual = wx * cosB + wz * sinB;
                double localZActual = -wx * sinB + wz * cosB;
                // The player's height is measured against the ship's Y before this tick's rise or
                // fall, matching where the player stood relative to the deck.
                double preShipY = getY() - delta.y;
                double localYFromPlayer = e.getY() - preShipY;

                double localX, localZ;
                Vec3 storedXZ = deckWalkerLocal.get(p.getUUID());
                if (storedXZ == null) {
                    // First contact: accept actuals.
                    localX = localXActual;
                    localZ = localZActual;
                } else {
                    // Both components are the player's own walking since the last stored anchor.
                    // Movement below 0.005 per tick counts as standing still.
                    double walkDX = localXActual - storedXZ.x;  // per-tick player displacement
                    double walkDZ = localZActual - storedXZ.z;
                    // Positive local Z counts as forward. Any X movement counts as sideways, and
                    // those are always accepted.
                    boolean isForwardOrSideways = walkDZ > 0.005 || Math.abs(walkDX) > 0.005;
                    boolean isBackward          = walkDZ < -0.005;
                    BackwardWalkState bws = deckWalkerBackwardWalkState.computeIfAbsent(
                            p.getUUID(), uuid -> new BackwardWalkState());
                    if (isBackward) {
                        bws.consecutiveBackwardTicks++;
                        bws.consecutiveNonBackwardTicks = 0;
                        // Two backward ticks are needed, so a single backward jitter is ignored
                        // and the player keeps the stored position.
                        if (!bws.walkingActive && bws.consecutiveBackwardTicks >= 2) {
                            bws.walkingActive = true;
                            bws.budget = 1.0;
                        }
                    } else {
                        bws.consecutiveNonBackwardTicks++;
                        bws.consecutiveBackwardTicks = 0;
                        if (bws.walkingActive && bws.consecutiveNonBackwardTicks >= 2) {
                            bws.walkingActive = false;
                        }
                    }

                    if (isForwardOrSideways) {
                        localX = localXActual;
                        localZ = localZActual;
                    } else if (isBackward && bws.walkingActive && bws.budget > 0.0) {
                        // Backward walk in progress with budget left.
                        localX = localXActual;
                        localZ = localZActual;
                        // The budget drops by the backward distance each tick. At 0.3 per tick,
                        // 1.0 lasts four ticks, after which the player is held until the walk ends
                        // and a new one starts.
                        bws.budget = Math.max(0.0, bws.budget - Math.abs(walkDZ));
                    } else {
                        // Stationary, not yet gated, or budget exhausted: keep the previous position.
                        localX = storedXZ.x;
                        localZ = storedXZ.z;
                    }
                }

                // On a ladder, snap to the block center along the ladder's axis.
                Direction ladderFacing = climbingLadderFacing(
                    localXActual*cosOH - localZActual*sinOH,
                    localYFromPlayer,
                    localXActual*sinOH + localZActual*cosOH
                );
                if (ladderFacing != null) {
                    Direction.Axis pinAxis = ladderFacing.getAxis();
                    // Ladder facing is in the original-heading frame; swap axes when that frame
                    // is turned sideways.
                    if (Math.abs(sinOH) > 0.5) {
                        pinAxis = pinAxis == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z;
                    }
                    if (pinAxis == Direction.Axis.Z) {
                        // The coordinate snaps to the centre of its block: 2.7 becomes 2.5, and
                        // -0.3 becomes -0.5.
                        localZ = Math.floor(localZActual) + 0.5;
                    } else if (pinAxis == Direction.Axis.X) {
                        localX = Math.floor(localXActual) + 0.5;
                    }
                }

                // Rescan for the deck surface on first contact or when the player's Y has moved
                // more than 0.4 up or 0.6 down from the stored deck Y.
                Vec3 stored = storedXZ;
                // On first contact dy stays 0.0, but needsScan is already true.
                double dy = localYFromPlayer - (stored == null ? 0.0 : stored.y);
                boolean needsScan = stored == null || dy > 0.4 || dy < -0.6;
                double storedLocalY;
                if (needsScan) {
                    // Search in the original-heading frame, where shipRelativePositions are stored.
                    int relXSearch = (int)Math.floor(localX*cosOH - localZ*sinOH);
                    int relZSearch = (int)Math.floor(localX*sinOH + localZ*cosOH);
                    // The scan covers 11 layers, from 0.5 above the feet rounded down to 10 below
                    // that.
                    int searchYStart = (int)Math.floor(localYFromPlayer + 0.5);
                    int searchYEnd = searchYStart - 10;

                    int foundDeckRelY = Integer.MIN_VALUE;
                    BlockState foundDeckState = null;
                    // Highest block downward whose walkable top is no more than 0.5 above the feet.
                    for (int sy = searchYStart; sy >= searchYEnd; sy--) {
                        BlockPos rel = new BlockPos(relXSearch, sy, relZSearch);
                        Integer idx = relPosToBlockIndex.get(rel);
                        if (idx == null) continue;
                        BlockState bs = shipBlocks.get(idx).blockState();
                        // Only blocks that qualify for a barrier count as deck surface; other
                        // non-air blocks are passed over.
                        if (bs.isAir() || !ShipEntity.needsBarrier(bs)) continue;
                        double blockTop = sy + ShipEntity.walkableTopOffset(bs);
                        // With the feet at local Y 1.0, a block at sy = 1 with a walkable top
                        // offset of 0.5 reaches 1.5 and is accepted; anything higher is stepped
                        // over.
                        if (blockTop > localYFromPlayer + 0.5) continue;
                        foundDeckRelY = sy;
                        foundDeckState = bs;
                        break;
                    }
                    if (foundDeckRelY != Integer.MIN_VALUE) {
                        storedLocalY = foundDeckRelY + ShipEntity.walkableTopOffset(foundDeckState);
                    } else if (stored != null) {
                        storedLocalY = stored.y;  // no deck found — hold last Y
                    } else if (p.onGround()) {
                        // With no deck found and the player on the ground, the deck height snaps
                        // to the nearest whole block.
                        storedLocalY = Math.round(localYFromPlayer);
                    } else {
                        storedLocalY = localYFromPlayer;
                    }
                } else {
                    storedLocalY = stored.y;
                }
                deckWalkerLocal.put(p.getUUID(), new Vec3(localX, storedLocalY, localZ));

                float alphaAfter = (float)Math.toRadians(getYRot());
                double cosA = Math.cos(alphaAfter), sinA = Math.sin(alphaAfter);
                double worldX = getX() + localX*cosA - localZ*sinA;
                double worldZ = getZ() + localX*sinA + localZ*cosA;
                // The target stands 0.125 above the deck top. Only the first-contact Y nudge aims
                // at this height; later Y nudges aim at the deck top itself.
                double worldY = getY() + storedLocalY + 0.125;
                float playerTargetYaw = p.getYRot();

                if (Math.abs(yawDeltaDeg) > 0.001f) {
                    playerTargetYaw += yawDeltaDeg;
                    p.setYHeadRot(p.getYHeadRot() + yawDeltaDeg);
                    p.setYBodyRot(p.getVisualRotationYInDegrees() + yawDeltaDeg);
                }

                // Move the server player toward the target and send the same nudge to the client.
                if (p instanceof ServerPlayer spe && tickCount % 1 == 0) {
                    double dx = worldX - e.getX();
                    double dz = worldZ - e.getZ();
                    // Adding 15% of the ship's own translation leads the player slightly in the
                    // direction of travel.
                    dx += delta.x * 0.15;
                    dz += delta.z * 0.15;
                    // The per-axis step is capped at twice the ship's movement on that axis, but
                    // never below 0.5: delta.x 0.4 gives a cap of 0.8, delta.x 0.1 gives 0.5.
                    double dxCap = Math.max(0.5, Math.abs(delta.x) * 2.0 * 1.0);
                    double dzCap = Math.max(0.5, Math.abs(delta.z) * 2.0 * 1.0);
                    dx = Math.max(-dxCap, Math.min(dxCap, dx));
                    dz = Math.max(-dzCap, Math.min(dzCap, dz));

                    // Vertical nudge is never negative.
                    Double prevServerY = deckWalkerLastServerY.get(p.getUUID());
                    double dyPacket;
                    if (prevServerY == null) {
                        // First contact: close the full gap to the target Y.
                        double ySinkDelta = worldY - e.getY();
                        // Negative gaps are clamped to zero, so the player is only ever lifted;
                        // the nudge never lowers them.
                        dyPacket = Math.max(0.0, ySinkDelta);
                    } else {
                        // Afterwards: move up to the deck top, capped at max(0.5, 4×|delta.y|).
                        double deckTopY = getY() + storedLocalY;
                        // If the ship rises 0.2 in a tick, the player may be lifted up to 0.8 that
                        // tick.
                        double dyCap = Math.max(0.5, Math.abs(delta.y) * 4.0);
                        dyPacket = Math.max(0.0, Math.min(deckTopY - e.getY(), dyCap));
                    }
                    // The value stored includes the 0.125 lift. Only its presence is checked
                    // above, which separates first contact from later ticks.
                    deckWalkerLastServerY.put(p.getUUID(), worldY);
                    // Yaw is only sent when the ship's yaw actually changed.
                    float yawNudge = Math.abs(yawDeltaDeg) > 0.001f ? yawDeltaDeg : 0.0f;
                    boolean deckDebug = level() instanceof ServerLevel ddsw
                        && ((MagicDriveMod.DEBUG_DECK_WALKER != null && ddsw.getGameRules().get(MagicDriveMod.DEBUG_DECK_WALKER))
                         || (MagicDriveMod.DEBUG_BUOYANCY != null && ddsw.getGameRules().get(MagicDriveMod.DEBUG_BUOYANCY)));
                    // Send only when some channel is nonzero.
                    if (Math.abs(dx) > 0.0001 || Math.abs(dyPacket) > 0.0001 || Math.abs(dz) > 0.0001 || Math.abs(yawNudge) > 0.001f) {
                        // The server position is moved by exactly the amounts sent in the payload,
                        // so server and client receive the same step.
                        spe.setPos(spe.getX() + dx, spe.getY() + dyPacket, spe.getZ() + dz);
                        ServerPlayNetworking.send(spe,
                            new DeckWalkerNudgePayload(dx, dyPacket, dz, yawNudge, deckDebug));
                    }

                    if (deckDebug && level() instanceof ServerLevel dsw) {
                        MagicDriveMod.LOGGER.info("[DeckWalkerY] shipY={} preShipY={} "
                                + "deltaY={} playerY_after={} storedLocalY={} localYFromPlayer={} "
                                + "worldY={} prevServerY={} dyPacket={} onGround={} noGravity={}",
                                String.format("%.4f", getY()), String.format("%.4f", preShipY),
                                String.format("%.4f", delta.y), String.format("%.4f", e.getY()),
                                String.format("%.4f", storedLocalY),
                                String.format("%.4f", localYFromPlayer),
                                String.format("%.4f", worldY),
                                prevServerY == null ? "null" : String.format("%.4f", prevServerY),
                                String.format("%.4f", dyPacket),
                                e.onGround(), spe.isNoGravity());
                        MagicDriveMod.LOGGER.info("[DeckWalkerX] svrTick={} wallMs={} deltaX={} deltaZ={} "
                                + "eGetX={} dx={} dz={} spePostX={} spePostZ={} shipX={}",
                                dsw.getGameTime(), System.currentTimeMillis(),
                                String.format("%.4f", delta.x), String.format("%.4f", delta.z),
                                String.format("%.4f", e.getX()), String.format("%.4f", dx),
                                String.format("%.4f", dz),
                                String.format("%.4f", spe.getX()), String.format("%.4f", spe.getZ()),
                                String.format("%.4f", getX()));
                    }
                }
                continue;
            }

            // Non-living entities, such as dropped items, are moved straight to the translated and
            // rotated position. needsSync marks the change for sending to clients.
            e.setPos(newX, newY, newZ);
            e.setDeltaMovement(e.getDeltaMovement());
            e.needsSync = true;
        }
    }

    /** Any entity may mount. */
    protected boolean canAddPassenger(Entity passenger) { return true; }

    /**
     * Records the passenger's seat as a ship-local offset on the server and sends it to every
     * player tracking the ship.
     */
    @Override
    protected void addPassenger(Entity passenger) {
        // This is captured before super.addPassenger, so it reflects where the passenger stood
        // when mounting.
        Vec3 worldOffset = passenger.trackingPosition().subtract(this.trackingPosition());
        super.addPassenger(passenger);
        if (level().isClientSide()) return;

        Vec3 localOffset;
        // A passenger more than 100 blocks away gets a default offset above the ship center.
        if (worldOffset.lengthSqr() > 10000.0) {
            localOffset = new Vec3(0, 1, 0);
        } else {
            localOffset = worldToShipLocal(passenger.trackingPosition());
        }
        passengerOffsets.put(passenger.getId(), localOffset);
        // Clients only know the seat from this payload. Until it arrives, positionRider uses the
        // (0, 1, 0) fallback.
        broadcastPassengerOffset(passenger.getId(), localOffset);
        MagicDriveMod.LOGGER.debug("[Passenger] Mount passenger {} (id={}) on ship {} at offset {}",
                passenger.getName().getString(), passenger.getId(), getId(), localOffset);
    }

    /**
     * Sends the seat offset to each player tracking this ship. It does nothing on the client.
     */
    private void broadcastPassengerOffset(int passengerId, Vec3 localOffset) {
        if (level().isClientSide()) return;
        var payload = new PassengerOffsetPayload(getId(), passengerId, localOffset.x, localOffset.y, localOffset.z);
        for (ServerPlayer p : PlayerLookup.tracking(this)) {
            ServerPlayNetworking.send(p, payload);
        }
    }

    /**
     * Client-side handler for PassengerOffsetPayload — stores the seat offset
     * so positionRider uses it instead of the fallback.
     */
    public void setPassengerOffsetClient(int passengerEntityId, Vec3 offset) {
        passengerOffsets.put(passengerEntityId, offset);
        MagicDriveMod.LOGGER.debug("[Passenger/client] Received offset for passenger id={}: {}", passengerEntityId, offset);
    }

    // Dismounts at the stored seat offset, 0.5 above it in world Y.
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 mountOffset = passengerOffsets.get(passenger.getId());
        // A client that has not yet received the offset falls back to the default dismount
        // location.
        if (mountOffset != null) {
            Vec3 w = shipLocalToWorld(mountOffset);
            return new Vec3(w.x, w.y + 0.5, w.z);
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    /**
     * Restores barriers around the seat, clears per-passenger state and, on the server outside
     * portal transit, places the passenger on deck at the seat.
     */
    @Override
    protected void removePassenger(Entity passenger) {
        // Read the seat offset before the passenger's entries are cleared below.
        Vec3 mountOffset = passengerOffsets.get(passenger.getId());
        // Each barrier entry in range is removed from the map even when its block is no longer a
        // ShipBarrierBlock; such a block is left as it is.
        if (!level().isClientSide() && mountOffset != null && !barrierPositions.isEmpty()) {
            // Restore barriers placed around the seat: 3×3 horizontally, from 1 below to 3 above.
            Vec3 w = shipLocalToWorld(mountOffset);
            BlockPos dismountBlock = BlockPos.containing(w.x, w.y, w.z);
            ServerLevel world = (ServerLevel) level();
            for (int dy = -1; dy <= 3; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos bp = dismountBlock.offset(dx, dy, dz);
                        BlockState orig = barrierPositions.remove(bp);
                        if (orig == null) continue;  // not a barrier we placed
                        // Only restore while our barrier block is still there.
                        if (world.getBlockState(bp).getBlock() instanceof ShipBarrierBlock) {
                            // Flag 2 sends the change to clients without notifying neighbouring
                            // blocks.
                            world.setBlock(bp, orig, 2);
                        }
                    }
                }
            }
        }

        super.removePassenger(passenger);

        if (!level().isClientSide()) {
            // Clearing the deck-walker entries makes the next deck contact a first contact again,
            // with a fresh deck scan and full Y catch-up.
            passengerOffsets.remove(passenger.getId());
            passengerLookAroundTick.remove(passenger.getId());
            deckWalkerLocal.remove(passenger.getUUID());
            deckWalkerLastServerY.remove(passenger.getUUID());
            deckWalkerLastBarrierTick.remove(passenger.getUUID());
            deckWalkerBackwardWalkState.remove(passenger.getUUID());
        }

        if (level().isClientSide() || isRemoved()) {
            return;
        }
        // During portal transit, driver handling and deck placement are both skipped.
        if (inPortalTransit) {
            return;
        }
        if (passenger instanceof Player && passenger.getUUID().equals(driverUuid)) {
            onDriverDismounted();
        }

        if (mountOffset != null) {
            // Place the passenger on the deck at the seat.
            Vec3 w = shipLocalToWorld(mountOffset);
            double deckX = w.x, deckY = w.y + 0.5, deckZ = w.z;
            passenger.setPos(deckX, deckY, deckZ);
            if (passenger instanceof ServerPlayer spe) {
                spe.teleportTo(deckX, deckY, deckZ);
            }
            // Give the passenger the ship's forward velocity.
            double vx = -Math.sin(Math.toRadians(heading)) * currentSpeed;
            double vz =  Math.cos(Math.toRadians(heading)) * currentSpeed;
            passenger.setDeltaMovement(vx, 0, vz);
            passenger.needsSync = true;
            passenger.fallDistance = 0;
            passenger.setOnGround(true);
            // Gravity and physics stay off after this. Held and grace entries keep tracking the
            // entity from here on.
            passenger.setNoGravity(true);
            passenger.noPhysics = true;

            if (stopping) {
                heldEntities.put(passenger, mountOffset);
            } else if (isRemoved()) {
                // Ship is gone: restore physics and gravity right away.
                passenger.noPhysics = false;
                passenger.setNoGravity(false);
            } else {
                // Normal dismount: start a 3-tick grace period.
                dismountGraceEntities.put(passenger, 3);
                dismountGracePos.put(passenger, mountOffset);
            }
        }
    }

    // Passengers are positioned by positionRider instead.
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scaleFactor) {
        // Returning zero keeps the base attachment point from adding its own offset; positionRider
        // places riders.
        return Vec3.ZERO;
    }

    /**
     * Positions each rider at its stored local-space seat offset transformed through the
     * ship's current pose, 0.5 below the seat in world Y. Falls back to (0, 1, 0) when no
     * offset is stored.
     */
    protected void positionRider(Entity passenger, Entity.MoveFunction positionUpdater) {
        if (!this.hasPassenger(passenger)) {
            if (level().isClientSide() && tickCount % 40 == 0) {
                MagicDriveMod.LOGGER.debug("[Passenger/client] updatePassengerPosition called for non-passenger {} on ship {}",
                        passenger.getId(), getId());
            }
            return;
        }
        // The fallback puts a rider 1 above the ship origin, before the 0.5 drop below.
        Vec3 offset = passengerOffsets.getOrDefault(passenger.getId(), new Vec3(0, 1.0, 0));
        if (level().isClientSide() && tickCount % 40 == 0) {
            MagicDriveMod.LOGGER.debug("[Passenger/client] update {} on ship {} at shipPos=({},{},{}) offset={}",
                    passenger.getId(), getId(), getX(), getY(), getZ(), offset);
        }
        Vec3 w = shipLocalToWorld(offset);
        // Riders sit 0.5 below the seat point, while dismounting places them 0.5 above it, a rise
        // of 1.0.
        positionUpdater.accept(passenger, w.x, w.y - 0.5, w.z);
    }

    // -------------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------------

    /** Overload without ascend/descend state. */
    public void setInput(boolean forward, boolean back, boolean left, boolean right) {
        setInput(forward, back, left, right, false, false);
    }

}
