package net.galbenix.mod.entity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.block.ShipLadderBarrierBlock;
import net.galbenix.mod.network.DeckWalkerNudgePayload;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Ship entity that carries its blocks as a list of stored blocks and undoes the changes it makes
 * to the world (barriers, carved water, forced chunks) when it is flushed.
 */
public class ShipEntity extends Entity {
    /** Heading the ship had when assembled, synced so clients can read it. */
    private static final EntityDataAccessor<Float> ORIGINAL_HEADING =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    protected List<StoredBlock> shipBlocks = new ArrayList<>();
    protected AABB localCollisionBox = new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    private final Map<BlockPos, Integer> relPosToBlockIndex = new HashMap<>();
    /**
     * Must stay sorted by ascending Y, because checkLavaContact reads index 0 as the lowest layer
     * and stops at the first cell above the band.
     */
    private final List<BlockPos> carveScanByY = new ArrayList<>();
    private float originalHeading = 0f;
    /**
     * Integer.MIN_VALUE means no fluid surface is recorded; the lava check skips the surface test
     * while it holds this value.
     */
    private int fluidSurfaceY = Integer.MIN_VALUE;
    private final Map<Entity, Vec3> heldEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> serverBlockEntityCache = new HashMap<>();
    private final Map<UUID, Vec3> towedMobOffsets = new HashMap<>();
    private final Map<UUID, Float> towedMobOriginalYaw = new HashMap<>();
    private final Set<UUID> boatPassengerUuids = new HashSet<>();
    private final Map<BlockPos, UUID> ghastBodyByRel = new HashMap<>();
    private final Set<ChunkPos> forcedChunks = new HashSet<>();
    private final Map<BlockPos, BlockState> carvedWaterPositions = new HashMap<>();
    private final Map<BlockPos, BlockState> barrierPositions = new HashMap<>();
    private final Map<BlockPos, BlockState> ladderBarrierPositions = new HashMap<>();
    private final Map<Entity, Integer> dismountGraceEntities = new LinkedHashMap<>();
    private final Map<Entity, Vec3> dismountGracePos = new HashMap<>();
    private final Map<UUID, Vec3> deckWalkerLocal = new HashMap<>();
    private final Map<UUID, Double> deckWalkerLastServerY = new HashMap<>();
    private final Map<UUID, Long> deckWalkerLastBarrierTick = new HashMap<>();

    private final Map<UUID, BackwardWalkState> deckWalkerBackwardWalkState = new HashMap<>();

    /** Undoes every change the ship made to the world and releases all entities it
     *  was holding: cached block entities, barriers, carved water, lights, forced
     *  chunks, ghast drive bodies, deck walkers, dismounting riders, towed mobs and
     *  boat passengers. */
    private void flushWorldState(ServerLevel sw) {
        // Container screens of aboard players are closed before the cached block entities are
        // written back, so no open menu is left on one while it is flushed.
        if (!serverBlockEntityCache.isEmpty()) {
            closeContainerScreensOfAboardPlayers(sw);
            flushCachedBlockEntities(sw);
        }
        if (!barrierPositions.isEmpty()) {
            restoreBarriers(sw);
        }
        if (!ladderBarrierPositions.isEmpty()) {
            restoreLadderBarriers(sw);
        }
        if (!carvedWaterPositions.isEmpty()) {
            restoreCarvedWater(sw, true);
        }
        // Runs on every flush, even when all the tracking maps above are empty.
        sweepLoadTimeOrphans(sw);
        flushPlacedLights(sw);
        if (!forcedChunks.isEmpty()) {
            releaseForcedChunks(sw);
        }
        if (!ghastBodyByRel.isEmpty()) {
            discardGhastDriveBodies(sw);
        }
        // Removed entities are skipped, but every entry is dropped by the clear below.
        for (Entity e : heldEntities.keySet()) {
            if (!e.isRemoved()) {
                e.noPhysics = false;
                e.setNoGravity(false);
            }
        }
        heldEntities.clear();
        if (!deckWalkerLocal.isEmpty()) {
            for (UUID uuid : deckWalkerLocal.keySet()) {
                Entity e = sw.getEntity(uuid);
                if (e instanceof ServerPlayer sp && sp.isNoGravity()) {
                    sp.setNoGravity(false);
                    // Resetting fall distance keeps a player released mid-air from taking fall
                    // damage for the distance covered while weightless.
                    sp.fallDistance = 0.0;
                }
            }
            deckWalkerLocal.clear();
            deckWalkerLastServerY.clear();
            deckWalkerLastBarrierTick.clear();
            deckWalkerBackwardWalkState.clear();
        }
        for (Entity e : dismountGraceEntities.keySet()) {
            if (!e.isRemoved()) {
                e.noPhysics = false;
                e.setNoGravity(false);
            }
        }
        dismountGraceEntities.clear();
        dismountGracePos.clear();
        for (Map.Entry<UUID, Vec3> entry : towedMobOffsets.entrySet()) {
            // The mob may be unloaded or gone, so the lookup can return null.
            Entity mob = sw.getEntity(entry.getKey());
            if (mob != null && !mob.isRemoved()) {
                mob.noPhysics = false;
                mob.setNoGravity(false);
            }
        }
        towedMobOffsets.clear();
        towedMobOriginalYaw.clear();
        for (UUID uuid : boatPassengerUuids) {
            Entity passenger = sw.getEntity(uuid);
            if (passenger != null && !passenger.isRemoved()) {
                passenger.noPhysics = false;
                passenger.setNoGravity(false);
            }
        }
        boatPassengerUuids.clear();
    }

    /** Stores the heading on the server and in the synced entity data. */
    public void setOriginalHeading(float deg) {
        this.originalHeading = deg;
        this.entityData.set(ORIGINAL_HEADING, deg);
    }
    public float getOriginalHeading() {
        // Clients only see the synced value, while the server reads its own field;
        // setOriginalHeading writes both.
        if (this.level().isClientSide()) return this.entityData.get(ORIGINAL_HEADING);
        return originalHeading;
    }

    /** Ships ignore all damage. */
    public boolean hurtServer(ServerLevel world,
                              DamageSource source,
                              float amount) {
        return false;
    }
    /** Set while the ship is being disassembled; entity collisions are ignored meanwhile. */
    private boolean disassembling = false;
    /** Layers above the fluid surface that still count as lava collision. */
    private static final int LAVA_OBSTACLE_MARGIN = 2;

    public boolean canBeCollidedWith(Entity other) {
        if (disassembling) return false;
        // Players never collide with the ship entity itself; during disassembly nothing does.
        return !(other instanceof Player);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitPos) {
        return super.interact(player, hand, hitPos);
    }

    @Override
    protected AABB makeBoundingBox(Vec3 pos) {
        // Use the ship's own collision box instead of the default size-based box.
        AABB box = this.localCollisionBox;
        if (box == null) return super.makeBoundingBox(pos);
        return box.move(pos.x, pos.y, pos.z);
    }

    protected Integer lavaCollisionAboveY() {
        // Example: a fluid surface of 62.4 floors to 62, so lava collision counts from Y 64.
        return (int) Math.floor(getFluidSurfaceY()) + LAVA_OBSTACLE_MARGIN;
    }

    // Lava contact damage: when sustained lava touches the carved interior, the ship
    // drops out of sail mode.
    private int lavaContactTicks = 0;
    // Minimum number of flammable cells in lava at once that counts as contact.
    private static final int LAVA_DROP_CELL_THRESHOLD = 4;
    // Sustained contact before the ship gives up and drops. 5 seconds = 100 ticks.
    private static final int LAVA_DROP_TICKS = 100;
    // Tick cadence for the lava-contact scan.
    private static final int LAVA_CHECK_INTERVAL = 4;

    // How many layers above the lowest carve-scan layer are checked for lava contact.
    private static final int LAVA_CONTACT_BAND = 3;
    /**
     * 40 ticks is 2 seconds at 20 ticks per second.
     */
    private static final int PASSENGER_OFFSET_REBROADCAST_INTERVAL = 40; // 2 seconds

    /** Runs the lava contact scan and reports no fluid contact. */
    protected boolean updateFluidInteraction() {
        checkLavaContact();
        return false;
    }

    private void checkLavaContact() {
        if (this.level().isClientSide()) return;
        if (isStopping() || isRemoved() || carveScanByY.isEmpty()) return;
        // The scan runs every 4th tick, and each hit adds 4 to the counter, so it tracks real
        // ticks. 25 scans with contact in a row reach LAVA_DROP_TICKS.
        if (this.tickCount % LAVA_CHECK_INTERVAL != 0) return;
        ServerLevel world = (ServerLevel) this.level();
        // Respect the ship lava damage gamerule. When disabled, also reset the counter
        // so re-enabling mid-flight doesn't immediately drop the ship.
        if (MagicDriveMod.SHIP_LAVA_DAMAGE != null
                && !world.getGameRules().get(MagicDriveMod.SHIP_LAVA_DAMAGE)) {
            lavaContactTicks = 0;
            return;
        }
        // Only count cells near the bottom of the hull: from the lowest carve-scan
        // layer up to LAVA_CONTACT_BAND layers above it.
        int bandFloor = carveScanByY.get(0).getY();
        int bandCeil = bandFloor + LAVA_CONTACT_BAND;
        double cos = rotationCos();
        double sin = rotationSin();
        int flammableSubmerged = 0;
        for (BlockPos rel : carveScanByY) {
            if (rel.getY() > bandCeil) break; // sorted ascending — no more candidates
            // Rotates the ship-local offset by the ship's rotation to get the world offset; Y is
            // not rotated.
            double rotX = rel.getX() * cos - rel.getZ() * sin;
            double rotZ = rel.getX() * sin + rel.getZ() * cos;
            int wx = (int) Math.floor(this.getX() + rotX);
            int wy = (int) Math.floor(this.getY() + rel.getY());
            int wz = (int) Math.floor(this.getZ() + rotZ);
            // A cell is "touching lava" when:
            //  (a) it is a lava block, or
            //  (b) in Lava mode, it's at or below the stored fluid surface Y.
            boolean inLava = world.getBlockState(new BlockPos(wx, wy, wz)).is(Blocks.LAVA)
                    || (getShipMode() == ShipMode.LAVA && fluidSurfaceY != Integer.MIN_VALUE && wy <= fluidSurfaceY);
            if (!inLava) continue;
            // Only count ship blocks that lava can ignite.
            Integer blkIdx = relPosToBlockIndex.get(rel);
            // Carved cells with no stored block are not counted.
            if (blkIdx == null) continue;
            StoredBlock sb = shipBlocks.get(blkIdx);
            if (!sb.blockState().ignitedByLava()) continue;
            if (++flammableSubmerged >= LAVA_DROP_CELL_THRESHOLD) break; // early-out
        }
        if (flammableSubmerged >= LAVA_DROP_CELL_THRESHOLD) {
            lavaContactTicks += LAVA_CHECK_INTERVAL;
            if (lavaContactTicks >= LAVA_DROP_TICKS) {
                MagicDriveMod.LOGGER.debug(
                        "Ship {} sustained lava contact — dropping out of sail mode", this.getUUID());
                beginStopping();
            }
        } else {
            // Decay slowly when no contact so intermittent splashes don't accumulate.
            lavaContactTicks = Math.max(0, lavaContactTicks - LAVA_CHECK_INTERVAL);
        }
    }

    /** Watch for players standing on or close to the deck. Each newly found player
     *  who is on a ship barrier or in the dismount grace window gets their position
     *  stored in ship-local coordinates. */
    protected void detectDeckWalkers() {
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel world)) return;
        if (localCollisionBox == null) return;
        net.minecraft.world.phys.AABB hullWorld = localCollisionBox.move(this.trackingPosition());
        // Horizontal pad around the hull, relative to its larger horizontal extent.
        double horizPad = 0.21 * Math.max(hullWorld.maxX - hullWorld.minX,
                                           hullWorld.maxZ - hullWorld.minZ);
        // Extends 2 blocks above the hull so players standing on top are included.
        net.minecraft.world.phys.AABB carryBox = new net.minecraft.world.phys.AABB(
                hullWorld.minX - horizPad, hullWorld.minY,        hullWorld.minZ - horizPad,
                hullWorld.maxX + horizPad, hullWorld.maxY + 2.0,  hullWorld.maxZ + horizPad);
        for (Entity e : world.getEntities(this, carryBox,
                x -> x instanceof Player && !x.isPassenger() && !heldEntities.containsKey(x))) {
            UUID id = e.getUUID();
            // An existing entry keeps its stored local position; only new players are added.
            if (deckWalkerLocal.containsKey(id)) continue;
            // Players in the dismount grace window are taken regardless of what's under them.
            boolean inGrace = dismountGraceEntities.containsKey(e);
            // Otherwise the player has to actually stand on a ship barrier block.
            boolean onBarrier = isPlayerOnShipBarrier(world, e);
            if (!inGrace && !onBarrier) continue;
            double dx = e.getX() - this.getX();
            double dy = e.getY() - this.getY();
            double dz = e.getZ() - this.getZ();
            // Rotates the world offset into the ship frame using the ship's yaw. The vertical
            // offset is kept as is.
            double yawRad = Math.toRadians(this.getYRot());
            double cos = Math.cos(yawRad), sin = Math.sin(yawRad);
            double lx = dx * cos + dz * sin;
            double lz = -dx * sin + dz * cos;
            deckWalkerLocal.put(id, new Vec3(lx, dy, lz));
            // Stamp on engagement so pruneDeckWalkers' idle timeout starts now.
            deckWalkerLastBarrierTick.put(id, world.getGameTime());
        }
    }

    /** Drop tracked deck-walkers whose players are gone, removed, riding something,
     *  or have been off the ship's barriers (and out of dismount grace) for more
     *  than 40 ticks. Their no-gravity flag is cleared on removal. */
    protected void pruneDeckWalkers() {
        if (deckWalkerLocal.isEmpty()) return;
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel world)) return;
        long now = world.getGameTime();
        deckWalkerLocal.keySet().removeIf(playerId -> {
            Entity e = world.getEntity(playerId);
            boolean gone = e == null || e.isRemoved() || e.isPassenger();
            if (!gone) {
                // Still on the deck if inside the dismount grace window or standing on a
                // barrier block; either one refreshes the idle-timeout stamp.
                boolean inGrace = dismountGraceEntities.containsKey(e);
                boolean onBarrier = isPlayerOnShipBarrier(world, e);
                if (inGrace || onBarrier) {
                    deckWalkerLastBarrierTick.put(playerId, now);
                } else {
                    Long lastTick = deckWalkerLastBarrierTick.get(playerId);
                    // A player with no stamp starts the timeout now instead of being dropped at
                    // once.
                    if (lastTick == null) {
                        deckWalkerLastBarrierTick.put(playerId, now);
                    } else if (now - lastTick > 40L) {
                        gone = true;
                    }
                }
            }
            if (gone) {
                if (e instanceof net.minecraft.server.level.ServerPlayer sp && sp.isNoGravity()) {
                    sp.setNoGravity(false);
                    sp.fallDistance = 0f;
                }
                // The deckWalkerLocal entry is removed by removeIf itself, and the companion maps
                // are cleaned here so no entry outlives it.
                deckWalkerLastServerY.remove(playerId);
                deckWalkerLastBarrierTick.remove(playerId);
                deckWalkerBackwardWalkState.remove(playerId);
            }
            return gone;
        });
    }

    /** Lifts a walking deck-walker onto the next barrier step when the step is
     *  higher than the normal step height (more than 0.6, up to 1 block) and the
     *  two cells above it are free. */
    protected void assistStairWalk(ServerLevel world) {
        if (deckWalkerLocal.isEmpty()) return;
        for (UUID id : deckWalkerLocal.keySet()) {
            Entity e = world.getEntity(id);
            // Sneaking players are never lifted.
            if (!(e instanceof ServerPlayer sp) || sp.isRemoved() || sp.isPassenger() || sp.isShiftKeyDown()) continue;
            Vec3 v = sp.getDeltaMovement();
            // Players who are rising or jumping are left alone.
            if (v.y > 0.01) continue;
            double speedSq = v.x * v.x + v.z * v.z;
            // Below 0.0025 squared, horizontal speed is under 0.05 blocks per tick and the player
            // counts as standing.
            if (speedSq < 0.0025) continue;
            BlockPos feetCell = BlockPos.containing(sp.getX(), sp.getY() - 0.01, sp.getZ());
            BlockState feetState = world.getBlockState(feetCell);
            if (!(feetState.getBlock() instanceof ShipBarrierBlock)) continue;
            int feetShape = feetState.getValue(ShipBarrierBlock.Y_SHAPE);
            // Y_SHAPE is in eighths of a block. Only partial heights 1 to 7 take part; other
            // shapes are skipped.
            if (feetShape < 1 || feetShape > 7) continue;
            // Example: shape 4 on a cell at Y 64 gives a top of 64.5.
            double feetTopY = feetCell.getY() + feetShape / 8.0;
            // The player must be standing within 0.175 of that top, not falling past it.
            if (Math.abs(sp.getY() - feetTopY) > 0.175) continue;
            // Probe the cell one block up in the walking direction.
            double speed = Math.sqrt(speedSq);
            double fx = v.x / speed, fz = v.z / speed;
            // The probe point is 0.6 blocks ahead in the walking direction.
            int probeX = (int) Math.floor(sp.getX() + fx * 0.6);
            int probeZ = (int) Math.floor(sp.getZ() + fz * 0.6);
            int probeY = feetCell.getY() + 1;
            // A probe that lands in the player's own column means no step ahead.
            if (probeX == feetCell.getX() && probeZ == feetCell.getZ()) continue;
            BlockState nextState = world.getBlockState(new BlockPos(probeX, probeY, probeZ));
            if (!(nextState.getBlock() instanceof ShipBarrierBlock)) continue;
            int nextShape = nextState.getValue(ShipBarrierBlock.Y_SHAPE);
            if (nextShape < 1 || nextShape > 7) continue;
            double nextTopY = probeY + nextShape / 8.0;
            double rise = nextTopY - feetTopY;
            // Rises up to 0.6 are left to the normal step height. Example: from a top of 64.5 to
            // shape 2 at Y 65 (65.25) is 0.75, which gets lifted.
            if (rise <= 0.6 || rise > 1.0) continue;
            // The two cells above the step must both fit, since a player is two blocks tall.
            if (!isCellPassableForPlayer(world, new BlockPos(probeX, probeY + 1, probeZ), nextTopY)
                    || !isCellPassableForPlayer(world, new BlockPos(probeX, probeY + 2, probeZ), nextTopY)) continue;
            sp.setPos(sp.getX(), sp.getY() + rise, sp.getZ());
            // The client is sent the same rise so its position matches the server's move.
            ServerPlayNetworking.send(sp, new DeckWalkerNudgePayload(0.0, rise, 0.0, 0.0F, false));
            // Keep the tracked local position and last server Y in step with the lift.
            Vec3 local = deckWalkerLocal.get(id);
            if (local != null) {
                deckWalkerLocal.put(id, new Vec3(local.x, local.y + rise, local.z));
            }
            Double lastY = deckWalkerLastServerY.get(id);
            if (lastY != null) {
                deckWalkerLastServerY.put(id, lastY + rise);
            }
        }
    }

    /** Whether a player whose feet are at {@code feetTopY} fits into the given cell. */
    private boolean isCellPassableForPlayer(ServerLevel world, BlockPos cell, double feetTopY) {
        BlockState s = world.getBlockState(cell);
        if (s.isAir()) return true;
        // Light blocks, fluids and ladder barriers have no solid collision for a player here.
        if (s.is(Blocks.LIGHT)) return true;
        if (s.is(Blocks.WATER) || s.is(Blocks.LAVA) || s.is(Blocks.BUBBLE_COLUMN)) return true;
        if (s.getBlock() instanceof ShipLadderBarrierBlock) return true;
        if (s.getBlock() instanceof ShipBarrierBlock) {
            int shape = s.getValue(ShipBarrierBlock.Y_SHAPE);
            if (shape == 0) return true;
            if (shape >= 1 && shape <= 7) {
                // A partial barrier is passable if its top doesn't rise above the feet.
                return cell.getY() + shape / 8.0 <= feetTopY + 0.001;
            }
            // Full-height or other barrier shapes block the player.
            return false;
        }
        return s.getCollisionShape(world, cell).isEmpty();
    }

    /** Samples the corners, edge midpoints and centre of the entity's footprint just
     *  below its feet for a ship barrier block. */
    private boolean isPlayerOnShipBarrier(ServerLevel world, Entity e) {
        AABB bb = e.getBoundingBox();
        // Sampling 0.01 below the feet hits the block being stood on, not the empty cell at foot
        // level.
        double feetY = e.getY() - 0.01;
        double cx = (bb.minX + bb.maxX) * 0.5;
        double cz = (bb.minZ + bb.maxZ) * 0.5;
        // Corners, edge midpoints and centre give 9 sample points, so a player standing near a
        // barrier edge still counts.
        double[] xs = {bb.minX, cx, bb.maxX};
        double[] zs = {bb.minZ, cz, bb.maxZ};
        for (double x : xs) {
            for (double z : zs) {
                BlockPos pos = BlockPos.containing(x, feetY, z);
                if (world.getBlockState(pos).getBlock() instanceof ShipBarrierBlock) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Facing of a ship ladder at the feet or body cell of the given ship-local
     *  position, or null if there is none. */
    private Direction climbingLadderFacing(double localX, double localY, double localZ) {
        int rx = (int) Math.floor(localX);
        int rz = (int) Math.floor(localZ);
        int feetY = (int) Math.floor(localY);
        // Checks the feet cell and the cell above it, so a ladder at body height is also found.
        for (int ry = feetY; ry <= feetY + 1; ry++) {
            Integer idx = relPosToBlockIndex.get(new BlockPos(rx, ry, rz));
            if (idx != null) {
                BlockState bs = shipBlocks.get(idx).blockState();
                if (bs.is(Blocks.LADDER)) {
                    return bs.getValue(BlockStateProperties.HORIZONTAL_FACING);
                }
            }
        }
        return null;
    }
}
