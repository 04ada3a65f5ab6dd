package net.galbenix.mod.entity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.ship.BedSpawnMigrationState;
import net.galbenix.mod.ship.DeckWalkerRejoinState;
import net.galbenix.mod.ship.DeferredLeashRestore;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Entity carrying a set of stored blocks as a moving ship. On the server, disassembly turns it
 * back into placed blocks and releases every entity it was holding.
 */
public class ShipEntity extends Entity {

    protected List<StoredBlock> shipBlocks = new ArrayList<>();
    protected AABB localCollisionBox = new AABB(0, 0, 0, 1, 1, 1);
    /** World position where ship-local (0,0,0) sat at assembly time. */
    private BlockPos originPos = BlockPos.ZERO;

    // Current heading in degrees.
    protected float heading = 0f;
    // Heading the ship was assembled with.
    private float originalHeading = 0f;

    // Position and rotation of the ship, used to convert between ship-local and world coordinates.
    public record ShipPose(double cx, double cy, double cz, double cos, double sin) {
        /** Ship-local -> world. */
        public Vec3 toWorld(Vec3 local) {
            // Rotates about the Y axis and then translates. Y is only shifted. Example: cos 0, sin
            // 1 maps local (1,0,0) to (cx, cy, cz+1).
            return new Vec3(cx + local.x * cos - local.z * sin,
                    cy + local.y,
                    cz + local.x * sin + local.z * cos);
        }

        /** Rotation only, no translation. */
        public Vec3 rotateOnly(Vec3 local) {
            return new Vec3(local.x * cos - local.z * sin,
                    local.y,
                    local.x * sin + local.z * cos);
        }

        /** World -> ship-local. The exact inverse of {@link #toWorld(Vec3)}. */
        public Vec3 toLocal(Vec3 world) {
            double dx = world.x - cx;
            double dz = world.z - cz;
            // Applies the transposed rotation: it undoes the translation first, then rotates by
            // the negative angle.
            return new Vec3(dx * cos + dz * sin,
                    world.y - cy,
                    -dx * sin + dz * cos);
        }
    }
    /**
     * Keyed by the passenger's entity id, not its UUID. Values are ship-local offsets, used when
     * dismounting.
     */
    private final Map<Integer, Vec3> passengerOffsets = new HashMap<>();

    // Entities held on the ship, with their ship-local offsets; released on disassembly.
    private final Map<Entity, Vec3> heldEntities = new LinkedHashMap<>();

    /**
     * Ticks spent sailing. This drives the timed-work catch-up on disassembly and is reset to zero
     * afterwards.
     */
    private int sailTicks = 0;

    // Bed spawn records; cleared on disassembly.
    private final Map<UUID, BlockPos> bedSpawnsByRelPos = new HashMap<>();

    // Mob UUID -> ship-relative fence position for mobs leashed to the hull; re-attached on disassembly.
    private final Map<UUID, BlockPos> leashFenceByMobId = new HashMap<>();

    // Entities stored as NBT with a ship-relative offset and re-spawned on disassembly.
    private final List<ShipAssembler.CapturedEntity> capturedAquatic = new ArrayList<>();

    // Towed mob UUID -> ship-local offset.
    private final Map<UUID, Vec3> towedMobOffsets = new HashMap<>();
    // Towed mob UUID -> yaw when it started being towed.
    private final Map<UUID, Float> towedMobOriginalYaw = new HashMap<>();

    // Boat passengers whose physics flags are restored on disassembly.
    private final Set<UUID> boatPassengerUuids = new HashSet<>();

    // Water positions carved out around the hull, with their original block states.
    private final Map<BlockPos, BlockState> carvedWaterPositions = new HashMap<>();

    // Set while the ship is being disassembled.
    private boolean disassembling = false;

    /**
     * Order matters throughout: water and barriers are restored before blocks are placed, bodies
     * are spawned after placement, and the entity is discarded last.
     */
    private void disassembleShipInner(ServerLevel world) {
        // Set first, before any world change, so the flag is already up for every step below.
        disassembling = true;
        closeContainerScreensOfAboardPlayers(world);
        flushCachedBlockEntities(world);
        // Rotation since assembly in quarter turns, normalized to 0-3.
        int quarterTurns = Math.round((heading - originalHeading) / 90.0f);
        // Java's % can be negative. Example: -1 becomes ((-1 % 4) + 4) % 4 = 3, so a left turn
        // counts as three right turns.
        quarterTurns = ((quarterTurns % 4) + 4) % 4;
        // Place the blocks at the ship's current world position.
        BlockPos placeOrigin = BlockPos.containing(trackingPosition());
        DeckWalkerRejoinState.get(world).onShipDisassembled(getUUID(),
                new Vec3(placeOrigin.getX() + 0.5, placeOrigin.getY(), placeOrigin.getZ() + 0.5),
                l -> shipLocalToWorld(l));
        // Positions that the hull occupies again are not restored to water.
        for (StoredBlock sb : shipBlocks) {
            BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
            carvedWaterPositions.remove(placeOrigin.offset(rel));
        }
        restoreBarriers(world);
        restoreCarvedWater(world);
        // Iterates a copy because stopRiding changes the passenger list during the loop.
        for (Entity p : new java.util.ArrayList<>(getPassengers()))
            p.stopRiding();
        discardGhastDriveBodies(world);
        ShipAssembler.disassemble(world, shipBlocks, placeOrigin, quarterTurns);
        // Ghast drive and flag blocks get their bodies spawned again after placement.
        for (StoredBlock sb : shipBlocks) {
            // Reads the placed state back from the world. The body is spawned only if that cell
            // still holds the drive block after placement.
            if (sb.blockState().getBlock() == MagicDriveMod.GHAST_DRIVE_BLOCK) {
                BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
                BlockPos worldPos = placeOrigin.offset(rel);
                BlockState placed = world.getBlockState(worldPos);
                if (placed.getBlock() == MagicDriveMod.GHAST_DRIVE_BLOCK) {
                    GhastDriveBlock.spawnBodyIfMissing(world, worldPos, placed);
                }
            }
        }
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().getBlock() == MagicDriveMod.FLAG_BLOCK) {
                BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
                BlockPos worldPos = placeOrigin.offset(rel);
                BlockState placed = world.getBlockState(worldPos);
                if (placed.getBlock() == MagicDriveMod.FLAG_BLOCK) {
                    net.galbenix.mod.block.FlagBlock.spawnBodyIfMissing(world, worldPos);
                }
            }
        }
        // Clear leftover light and barrier blocks around the placed hull.
        AABB localBoxForSweep = this.localCollisionBox;
        // The fallback box uses the rotated positions. The +1 on each max makes every block's full
        // unit cell part of the box.
        if (localBoxForSweep == null && !shipBlocks.isEmpty()) {
            // Derive a sweep box from shipBlocks directly.
            int rMinX = Integer.MAX_VALUE, rMinY = Integer.MAX_VALUE, rMinZ = Integer.MAX_VALUE;
            int rMaxX = Integer.MIN_VALUE, rMaxY = Integer.MIN_VALUE, rMaxZ = Integer.MIN_VALUE;
            for (StoredBlock sb : shipBlocks) {
                BlockPos rel = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
                rMinX = Math.min(rMinX, rel.getX());
                rMaxX = Math.max(rMaxX, rel.getX());
                rMinY = Math.min(rMinY, rel.getY());
                rMaxY = Math.max(rMaxY, rel.getY());
                rMinZ = Math.min(rMinZ, rel.getZ());
                rMaxZ = Math.max(rMaxZ, rel.getZ());
            }
            // Example: blocks at x 0..2 give minX 0 and maxX 3.
            localBoxForSweep = new AABB(rMinX, rMinY, rMinZ, rMaxX + 1, rMaxY + 1, rMaxZ + 1);
            MagicDriveMod.LOGGER.warn(
                    "Disassembly LIGHT sweep: localCollisionBox was null; derived sweep box {} from {} ship blocks",
                    localBoxForSweep, shipBlocks.size());
        }
        if (localBoxForSweep != null) {
            AABB sweepBox = localBoxForSweep
                    .move(placeOrigin.getX(), placeOrigin.getY(), placeOrigin.getZ())
                    .inflate(2.0);
            // Floor of the max, with an inclusive loop. Example: local 0..3 moved to 10 and
            // inflated by 2 gives x 8..15.
            int minX = (int) Math.floor(sweepBox.minX);
            int minY = (int) Math.floor(sweepBox.minY);
            int minZ = (int) Math.floor(sweepBox.minZ);
            int maxX = (int) Math.floor(sweepBox.maxX);
            int maxY = (int) Math.floor(sweepBox.maxY);
            int maxZ = (int) Math.floor(sweepBox.maxZ);
            for (int x = minX; x <= maxX; x++)
                for (int y = minY; y <= maxY; y++)
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockPos p = new BlockPos(x, y, z);
                        BlockState bs = world.getBlockState(p);
                        if (bs.is(Blocks.LIGHT)
                                || bs.getBlock() instanceof net.galbenix.mod.block.ShipBarrierBlock
                                || bs.getBlock() instanceof net.galbenix.mod.block.ShipLadderBarrierBlock) {
                            // Flag 3 is block update plus client sync.
                            world.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
        }
        flushPlacedLights(world);
        releaseForcedChunks(world);
        // Re-spawn captured entities at their ship-relative positions, rotated by the accumulated turns.
        if (!capturedAquatic.isEmpty()) {
            double cx = placeOrigin.getX() + 0.5;
            double cz = placeOrigin.getZ() + 0.5;
            // Same rotation as ShipPose.toWorld. Example: one quarter turn gives cos about 0 and
            // sin 1, so offset (1,0,0) becomes (0,0,1).
            double rotRad = Math.toRadians(quarterTurns * 90.0);
            double cos = Math.cos(rotRad), sin = Math.sin(rotRad);
            for (ShipAssembler.CapturedEntity captured : capturedAquatic) {
                Vec3 off = captured.relativeOffset();
                // Edits a copy so the stored capture tag is left as it was.
                CompoundTag nbt = captured.nbt().copy();
                if (quarterTurns != 0) {
                    if (nbt.getByte("Facing").isPresent()) {
                        // Hanging entities store a 3D direction under "Facing".
                        Direction dir = Direction.from3DDataValue(nbt.getByte("Facing").get());
                        if (dir != null) {
                            if (dir.getAxis().isHorizontal()) {
                                for (int i = 0; i < quarterTurns; i++)
                                    dir = dir.getClockWise();
                                nbt.putByte("Facing", (byte) dir.get3DDataValue());
                            } else {
                                // Floor/ceiling hangings: rotate the item rotation instead,
                                // two steps per quarter turn.
                                Optional<Byte> rotOpt = nbt.getByte("ItemRotation");
                                int rot = rotOpt.isPresent() ? rotOpt.get() : 0;
                                // ItemRotation has 8 steps per full turn, so each quarter turn is
                                // 2 steps. The & 7 wraps negatives. Example: 1 - 2 = -1, which
                                // becomes 7.
                                rot = (rot - quarterTurns * 2) & 7;
                                nbt.putByte("ItemRotation", (byte) rot);
                            }
                        }
                    } else if (nbt.getByte("facing").isPresent()) {
                        // Entities storing a 2D direction under "facing".
                        Direction dir = Direction.from2DDataValue(nbt.getByte("facing").get());
                        for (int i = 0; i < quarterTurns; i++)
                            dir = dir.getClockWise();
                        nbt.putByte("facing", (byte) dir.get2DDataValue());
                    }
                }
                // Block-anchored entities snap to their rotated anchor block; others spawn at their
                // rotated offset. MagicDriveAnchorRel holds the anchor block's ship-relative position.
                int[] anchorRel = nbt.getIntArray("MagicDriveAnchorRel").orElse(null);
                double spawnX, spawnY, spawnZ;
                if (anchorRel != null && anchorRel.length == 3 && nbt.contains("block_pos")) {
                    BlockPos anchor = placeOrigin.offset(
                            ShipAssembler.rotateRelativePos(new BlockPos(anchorRel[0], anchorRel[1], anchorRel[2]), quarterTurns));
                    // block_pos must point at the rotated anchor, or the entity loads attached to
                    // its old block.
                    nbt.putIntArray("block_pos", new int[]{anchor.getX(), anchor.getY(), anchor.getZ()});
                    spawnX = anchor.getX() + 0.5;
                    spawnY = anchor.getY() + 0.5;
                    spawnZ = anchor.getZ() + 0.5;
                } else {
                    double rx = off.x * cos - off.z * sin;
                    double rz = off.x * sin + off.z * cos;
                    spawnX = cx + rx;
                    // Y is never rotated, only shifted by the origin.
                    spawnY = placeOrigin.getY() + off.y;
                    spawnZ = cz + rz;
                    if (nbt.contains("block_pos")) {
                        // containing floors each coordinate, so block_pos is the cell holding the
                        // spawn point.
                        BlockPos anchor = BlockPos.containing(spawnX, spawnY, spawnZ);
                        nbt.putIntArray("block_pos", new int[]{anchor.getX(), anchor.getY(), anchor.getZ()});
                    }
                }
                // MagicDriveAnchorRel is internal to this mod.
                nbt.remove("MagicDriveAnchorRel");
                net.minecraft.nbt.ListTag posList = new net.minecraft.nbt.ListTag();
                posList.add(net.minecraft.nbt.DoubleTag.valueOf(spawnX));
                posList.add(net.minecraft.nbt.DoubleTag.valueOf(spawnY));
                posList.add(net.minecraft.nbt.DoubleTag.valueOf(spawnZ));
                // Overwrites any stored Pos, so the computed spot always wins.
                nbt.put("Pos", posList);
                // Also loads stacked passengers. A null result, such as an unknown type, is
                // skipped without spawning.
                Entity spawned = EntityType.loadEntityRecursive(nbt, world,
                        new EntitySpawnRequest(EntitySpawnReason.LOAD, false), e -> e);
                if (spawned != null)
                    world.addFreshEntity(spawned);
            }
            capturedAquatic.clear();
        }
        // Catch up timed block work for the ticks spent sailing, capped.
        int catchupTicks = Math.min(sailTicks, 12000);
        if (catchupTicks > 0) {
            catchupTimedBlockWork(world, placeOrigin, quarterTurns, catchupTicks);
        }
        sailTicks = 0;

        // Record moved beds and move player spawns that pointed at them.
        {
            BedSpawnMigrationState mig = BedSpawnMigrationState.get(world);
            Map<BlockPos, BlockPos> oldToNew = new HashMap<>();
            for (StoredBlock sb : shipBlocks) {
                if (!(sb.blockState().getBlock() instanceof BedBlock))
                    continue;
                BlockPos relPos = sb.relativePos();
                // The old position uses the assembly origin and the unrotated offset. The new one
                // uses the current origin and the rotated offset. If they are equal, nothing is
                // recorded.
                BlockPos oldPos = originPos.offset(relPos);
                BlockPos newPos = placeOrigin.offset(ShipAssembler.rotateRelativePos(relPos, quarterTurns));
                if (!oldPos.equals(newPos)) {
                    mig.record(oldPos, newPos);
                    // Immutable copies, because these are used as map keys.
                    oldToNew.put(oldPos.immutable(), newPos.immutable());
                }
            }
            if (!oldToNew.isEmpty()) {
                ResourceKey<Level> dim = world.dimension();
                for (ServerPlayer p : world.getServer().getPlayerList().getPlayers()) {
                    ServerPlayer.RespawnConfig respawn = p.getRespawnConfig();
                    if (respawn == null)
                        continue;
                    LevelData.RespawnData spawnData = respawn.respawnData();
                    if (spawnData == null)
                        continue;
                    if (!dim.equals(spawnData.dimension()))
                        continue; // different dimension
                    // Only a respawn point exactly on a moved bed's old position is migrated.
                    BlockPos newPos = oldToNew.get(spawnData.pos());
                    if (newPos == null)
                        continue; // spawn not at one of the moved beds
                    // Yaw and pitch are reset to 0 for the migrated spawn.
                    LevelData.RespawnData newSpawn = new LevelData.RespawnData(GlobalPos.of(dim, newPos), 0f, 0f);
                    p.setRespawnPosition(new ServerPlayer.RespawnConfig(newSpawn, true), false);
                }
            }
        }
        bedSpawnsByRelPos.clear();

        // Release towed mobs at their offsets, rotated by the accumulated turns.
        if (!towedMobOffsets.isEmpty()) {
            double rotRad = Math.toRadians(quarterTurns * 90.0);
            double cos = Math.cos(rotRad), sin = Math.sin(rotRad);
            // The placed hull's box and cells are only needed for towed happy ghasts and leashed mobs.
            boolean hasTowedGhast = false;
            for (Map.Entry<UUID, Vec3> e : towedMobOffsets.entrySet())
                if (world.getEntity(e.getKey()) instanceof HappyGhast) {
                    hasTowedGhast = true;
                    break;
                }
            // The hull box and cells are computed once and shared by the ghast and leash branches.
            boolean needHullBox = hasTowedGhast || !leashFenceByMobId.isEmpty();
            AABB placedHullBox = null;
            Set<BlockPos> placedHullCells = null;
            if (needHullBox) {
                placedHullBox = computePlacedHullBox(placeOrigin, quarterTurns);
                placedHullCells = computePlacedHullCells(placeOrigin, quarterTurns);
            }
            for (Map.Entry<UUID, Vec3> e : towedMobOffsets.entrySet()) {
                Entity mob = world.getEntity(e.getKey());
                if (mob == null)
                    continue; // not loaded
                Vec3 off = e.getValue();
                double rx = off.x * cos - off.z * sin;
                double rz = off.x * sin + off.z * cos;
                double finalX = placeOrigin.getX() + 0.5 + rx;
                // Towed mobs get +0.5 on Y, unlike captured entities, so they land above the deck
                // surface.
                double finalY = placeOrigin.getY() + off.y + 0.5;
                double finalZ = placeOrigin.getZ() + 0.5 + rz;
                if (mob instanceof HappyGhast) {
                    // Happy ghasts stay where they are, nudged clear of the hull if needed.
                    finalX = mob.getX();
                    finalY = mob.getY();
                    finalZ = mob.getZ();
                    if (placedHullBox != null
                            && shouldNudgeForLanding(mob, finalX, finalY, finalZ, placedHullCells)) {
                        Vec3 nudged = nudgeMobClearOfHull(mob, finalX, finalY, finalZ, placedHullBox);
                        finalX = nudged.x;
                        finalY = nudged.y;
                        finalZ = nudged.z;
                    }
                } else if (leashFenceByMobId.containsKey(e.getKey())) {
                    // Leashed mobs outside the hull keep their Y, get nudged clear of the hull and
                    // lifted clear of the ground.
                    boolean leashedWithinHull = localCollisionBox != null
                            && off.x + 0.5 >= localCollisionBox.minX && off.x + 0.5 <= localCollisionBox.maxX
                            && off.y >= localCollisionBox.minY && off.y <= localCollisionBox.maxY
                            && off.z + 0.5 >= localCollisionBox.minZ && off.z + 0.5 <= localCollisionBox.maxZ;
                    if (!leashedWithinHull) {
                        finalY = mob.getY();
                        if (placedHullBox != null
                                && shouldNudgeForLanding(mob, finalX, finalY, finalZ, placedHullCells)) {
                            Vec3 nudged = nudgeMobClearOfHull(mob, finalX, finalY, finalZ, placedHullBox);
                            finalX = nudged.x;
                            finalY = nudged.y;
                            finalZ = nudged.z;
                        }
                        // Lifting runs after the nudge so the final Y accounts for the nudged X
                        // and Z.
                        finalY = liftClearOfGround(world, mob, finalX, finalY, finalZ);
                    }
                }
                // Clears the towing flags. fallDistance 0 keeps the drop onto the deck from
                // causing damage.
                mob.noPhysics = false;
                mob.setNoGravity(false);
                mob.setPos(finalX, finalY, finalZ);
                mob.needsSync = true;
                mob.fallDistance = 0;
                // Turn the mob by the same quarter turns as the ship.
                Float origYaw = towedMobOriginalYaw.get(e.getKey());
                if (origYaw != null) {
                    // Not normalized, so the result may exceed 360. Example: 300 + 90 gives 390.
                    float finalYaw = origYaw + quarterTurns * 90.0f;
                    mob.setYRot(finalYaw);
                    if (mob instanceof net.minecraft.world.entity.LivingEntity le) {
                        le.setYBodyRot(finalYaw);
                        le.setYHeadRot(finalYaw);
                    }
                }
            }
            // Both towing maps are cleared together once all mobs are handled.
            towedMobOffsets.clear();
            towedMobOriginalYaw.clear();
        }
        // Restore physics on boat passengers that are still loaded.
        if (!boatPassengerUuids.isEmpty()) {
            for (UUID uuid : boatPassengerUuids) {
                Entity p = world.getEntity(uuid);
                if (p != null && !p.isRemoved()) {
                    p.noPhysics = false;
                    p.setNoGravity(false);
                    p.fallDistance = 0;
                }
            }
            boatPassengerUuids.clear();
        }
        // Re-attach leashes to fences at their rotated positions; defer when the mob isn't loaded,
        // drop the lead when the fence is gone.
        if (!leashFenceByMobId.isEmpty()) {
            for (Map.Entry<UUID, BlockPos> e : leashFenceByMobId.entrySet()) {
                BlockPos newFencePos = placeOrigin.offset(
                        ShipAssembler.rotateRelativePos(e.getValue(), quarterTurns));
                Entity mob = world.getEntity(e.getKey());
                // The fence is checked at its rotated position after placement.
                boolean fenceOk = world.getBlockState(newFencePos).is(BlockTags.FENCES);
                if (fenceOk && mob instanceof Leashable leashable) {
                    net.minecraft.world.entity.decoration.LeashFenceKnotEntity knot =
                            net.minecraft.world.entity.decoration.LeashFenceKnotEntity
                                    .getOrCreateKnot(world, newFencePos);
                    leashable.setLeashedTo(knot, true);
                } else if (fenceOk) {
                    // The fence is in place but the mob isn't available yet: retry later.
                    MagicDriveMod.LOGGER.info("Leash restore deferred: mob {} unresolvable at disassembly, fence at {}",
                            e.getKey(), newFencePos);
                    DeferredLeashRestore.queue(world, e.getKey(), newFencePos);
                } else {
                    MagicDriveMod.LOGGER.info("Leash restore: fence missing at {} \u2014 dropping lead item", newFencePos);
                    // The lead item is dropped at the expected fence cell.
                    Block.popResource(world, newFencePos, new ItemStack(Items.LEAD));
                }
            }
            leashFenceByMobId.clear();
        }
        // Release held entities at their world positions.
        ShipPose releasePose = currentPose();
        for (Map.Entry<Entity, Vec3> e : heldEntities.entrySet()) {
            Entity entity = e.getKey();
            if (entity.isRemoved())
                continue;
            Vec3 off = e.getValue();

            Vec3 w = releasePose.toWorld(off);
            double targetX = w.x, targetY = w.y, targetZ = w.z;
            targetY += 0.5; // small hop above deck so the entity clears the block surface
            entity.teleportTo(targetX, targetY, targetZ);
            // Zeroes velocity so the teleported entity doesn't carry ship motion.
            freezeEntityVelocity(entity);
            entity.setNoGravity(false);
            entity.noPhysics = false;
        }
        heldEntities.clear();

        // Dismount remaining passengers at their stored offsets, or where they are if none is stored.
        for (Entity passenger : new java.util.ArrayList<>(getPassengers())) {
            // Passengers with no stored offset stay where they are, with only the 0.5 hop applied.
            Vec3 stored = passengerOffsets.get(passenger.getId());
            double rx = passenger.getX(), ry = passenger.getY(), rz = passenger.getZ();
            if (stored != null) {
                Vec3 w = shipLocalToWorld(stored);
                rx = w.x; ry = w.y; rz = w.z;
            }
            passenger.stopRiding();
            passenger.teleportTo(rx, ry + 0.5, rz);
            passenger.fallDistance = 0;
        }

        // Last step. discard calls remove, which flushes world state on the server.
        discard();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // On the server, dismount passengers and flush world state before removal.
        if (!level().isClientSide()) {
            // Iterates a copy because stopRiding changes the passenger list. Passengers that are
            // already removed are skipped.
            for (Entity p : new java.util.ArrayList<>(getPassengers()))
                if (!p.isRemoved()) p.stopRiding();
            // Runs on every server-side removal, including the discard at the end of disassembly.
            flushWorldState((ServerLevel) level());
        }
        // Called last so the dismount and flush run while the entity is still live.
        super.remove(reason);
    }

}
