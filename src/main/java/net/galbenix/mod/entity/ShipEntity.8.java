package net.galbenix.mod.entity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Entity carrying a ship's stored blocks in relative coordinates. World positions rotate them by
 * heading minus originalHeading around the entity position.
 */
public class ShipEntity extends Entity {
    protected List<StoredBlock> shipBlocks = new ArrayList<>();
    private Set<BlockPos> shipRelativePositions = new HashSet<>();
    private Set<BlockPos> shipCollisionPositions = new HashSet<>();
    private Set<BlockPos> shipProjectileBlockPositions = new HashSet<>();
    /**
     * Maps a relative position to its index in shipBlocks. It must stay in step with that list,
     * and feedGhastDrive bounds-checks the index in case it does not.
     */
    private final Map<BlockPos, Integer> relPosToBlockIndex = new HashMap<>();

    protected float heading;
    private float originalHeading = 0f;
    protected float currentSpeed = 0f;

    // === Ghast Drive entities ===

    private final Map<BlockPos, UUID> ghastBodyByRel = new HashMap<>();

    /**
     * Together with an empty ghastBodyByRel, a false value here lets ensureGhastDriveBodies return
     * immediately.
     */
    private boolean hasAnyGhastDrive = false;

    /** Chunks currently force-loaded by this ship. */
    private final Set<ChunkPos> forcedChunks = new HashSet<>();

    private ChunkPos cachedForcedOriginChunk = null;
    /**
     * MIN_VALUE cannot equal a real bucket, since the speed bucket is 0..8. This makes the first
     * update rebuild.
     */
    private int cachedForcedHeadingBucket = Integer.MIN_VALUE;
    private int cachedForcedSpeedBucket = Integer.MIN_VALUE;

    private void updateForcedChunks(ServerLevel world) {
        // Stable origin-chunk key — used as cache invalidation signal.
        int origChunkX = (int) Math.floor(getX()) >> 4;
        int origChunkZ = (int) Math.floor(getZ()) >> 4;
        ChunkPos originChunk = new ChunkPos(origChunkX, origChunkZ);

        double speedBps = Math.abs(currentSpeed) * 20.0;
        // Converts blocks per tick to blocks per second at 20 ticks a second, then buckets it as
        // ceil(bps / 2) clamped to 2..8. For example, 0.5 blocks/tick is 10 bps, giving bucket 5.
        // Anything at or under 0.1 bps is bucket 0, so drift never triggers lookahead.
        int speedBucket = speedBps > 0.1
                ? Math.min(8, Math.max(2, (int) Math.ceil(speedBps * 8.0 / 16.0)))
                : 0;
        // Heading in 4-degree steps, so small yaw jitter does not rebuild the forced set. For
        // example, 87.9 and 89.9 both round to bucket 22.
        int headingBucket = Math.round(heading / 4f);

        // Cheap "skip if nothing meaningful changed" check
        if (originChunk.equals(cachedForcedOriginChunk)
                && headingBucket == cachedForcedHeadingBucket
                && speedBucket == cachedForcedSpeedBucket
                && !forcedChunks.isEmpty()) {
            // Only reached with a non-empty forced set, so an empty set is rebuilt on every call,
            // including the first call after releaseForcedChunks.
            return;
        }

        // Build desired set
        Set<ChunkPos> desired = new HashSet<>();

        if (!shipRelativePositions.isEmpty()) {
            float headingDelta = heading - originalHeading;
            float rad = (float) Math.toRadians(headingDelta);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            // Rotate around the entity position.
            double ox = getX();
            double oz = getZ();

            for (BlockPos relPos : shipRelativePositions) {
                double rotX = relPos.getX() * cos - relPos.getZ() * sin;
                double rotZ = relPos.getX() * sin + relPos.getZ() * cos;
                // Floor before the >> 4 shift keeps negative coordinates in the right chunk. For
                // example, x = -0.5 floors to -1, which is chunk -1.
                int wx = (int) Math.floor(ox + rotX);
                int wz = (int) Math.floor(oz + rotZ);
                desired.add(new ChunkPos(wx >> 4, wz >> 4));
            }
        }

        // Lookahead while moving — extend forced set in the heading direction
        // so chunks are already loaded by the time the ship enters them.
        // Lookahead distance depends on speed so slow ships don't over-load.
        if (speedBps > 0.1) {
            // The lookahead runs 2 to 8 chunks ahead, each step plus its four neighbours.
            int lookaheadChunks = speedBucket; // same scale as bucket above
            double rad = Math.toRadians(heading);
            // Heading 0 points along +Z. Heading 90 gives dirX = -1 and dirZ ≈ 0, so it points
            // along -X.
            double dirX = -Math.sin(rad); // heading 0 points along +Z
            double dirZ = Math.cos(rad);
            // Centre chunk of the ship
            int cxMin = Integer.MAX_VALUE, cxMax = Integer.MIN_VALUE;
            int czMin = Integer.MAX_VALUE, czMax = Integer.MIN_VALUE;
            for (ChunkPos c : desired) {
                if (c.x() < cxMin) cxMin = c.x();
                if (c.x() > cxMax) cxMax = c.x();
                if (c.z() < czMin) czMin = c.z();
                if (c.z() > czMax) czMax = c.z();
            }
            // Midpoint of the chunk bounding range, not a centroid of the hull chunks.
            int cxMid = (cxMin + cxMax) / 2;
            int czMid = (czMin + czMax) / 2;
            for (int step = 1; step <= lookaheadChunks; step++) {
                int ax = cxMid + (int) Math.round(dirX * step);
                int az = czMid + (int) Math.round(dirZ * step);
                desired.add(new ChunkPos(ax, az));
                // Slightly wider cone
                desired.add(new ChunkPos(ax + 1, az));
                desired.add(new ChunkPos(ax - 1, az));
                desired.add(new ChunkPos(ax, az + 1));
                desired.add(new ChunkPos(ax, az - 1));
            }
        }

        // Diff: release stale, force new ones
        for (ChunkPos c : forcedChunks) {
            if (!desired.contains(c)) {
                world.setChunkForced(c.x(), c.z(), false);
            }
        }
        // Chunks present in both sets are left untouched, so they are never briefly unforced
        // between ticks.
        for (ChunkPos c : desired) {
            if (!forcedChunks.contains(c)) {
                world.setChunkForced(c.x(), c.z(), true);
            }
        }
        // The set is replaced only after both diff loops, because those loops read the old
        // contents.
        forcedChunks.clear();
        forcedChunks.addAll(desired);
        cachedForcedOriginChunk = originChunk;
        cachedForcedHeadingBucket = headingBucket;
        cachedForcedSpeedBucket = speedBucket;
    }

    private void releaseForcedChunks(ServerLevel world) {
        for (ChunkPos c : forcedChunks) {
            world.setChunkForced(c.x(), c.z(), false);
        }
        forcedChunks.clear();
        // Sentinels reset so the next updateForcedChunks call rebuilds from nothing.
        cachedForcedOriginChunk = null;
        cachedForcedHeadingBucket = Integer.MIN_VALUE;
        cachedForcedSpeedBucket = Integer.MIN_VALUE;
    }

    /** Compute world positions of all ship blocks given a world origin. */
    public Set<BlockPos> computeWorldPositions(Vec3 origin) {
        return computeWorldPositionsFrom(origin, shipRelativePositions, false);
    }

    /**
     * Cached rotation matrix terms for the current heading delta. Recomputed at most once per
     * tick per heading delta.
     */
    private float cachedRotHeadingDelta = Float.NaN;
    /**
     * The initial NaN delta never compares equal, so the first call always computes.
     */
    private int cachedRotAge = -1;
    private double cachedRotCos = 1.0;
    private double cachedRotSin = 0.0;

    /** Rotation matrix terms for the current heading delta, kept coherent by
     *  {@link #ensureRotationCache()}. */
    public double rotationCos() { ensureRotationCache(); return cachedRotCos; }
    public double rotationSin() { ensureRotationCache(); return cachedRotSin; }

    private void ensureRotationCache() {
        float headingDelta = heading - originalHeading;
        // The cache key needs both the same tick and the same heading delta. A heading change
        // mid-tick recomputes immediately.
        if (cachedRotAge == tickCount && cachedRotHeadingDelta == headingDelta) {
            return;
        }
        double rad = Math.toRadians(headingDelta);
        cachedRotCos = Math.cos(rad);
        cachedRotSin = Math.sin(rad);
        cachedRotHeadingDelta = headingDelta;
        cachedRotAge = tickCount;
    }

    /**
     * Memo for the self-position variants of {@link #computeCollisionPositions} and
     * {@link #computeSelfProjectileWorldPositions}. Cache key is (pos, heading, tickCount).
     */
    private double cachedSelfX = Double.NaN;
    private double cachedSelfY = Double.NaN;
    private double cachedSelfZ = Double.NaN;
    private float cachedSelfHeading = Float.NaN;
    private int cachedSelfAge = -1;
    private Set<BlockPos> cachedSelfCollisionPositions;

    private Set<BlockPos> cachedSelfProjectilePositions;
    private double cachedSelfProjX = Double.NaN;
    private double cachedSelfProjY = Double.NaN;
    private double cachedSelfProjZ = Double.NaN;
    private float cachedSelfProjHeading = Float.NaN;
    private int cachedSelfProjAge = -1;

    /** Last position+heading of the restore carve. */
    private double lastRestoreCarveX = Double.NaN;
    private double lastRestoreCarveY = Double.NaN;
    private double lastRestoreCarveZ = Double.NaN;
    private float lastRestoreCarveHeading = Float.NaN;
    private int lastRestoreCarveSize = -1;

    /** Last position+heading where the trail diff was applied. */
    private double lastCarveTrailX = Double.NaN;
    private double lastCarveTrailY = Double.NaN;
    private double lastCarveTrailZ = Double.NaN;
    private float lastCarveTrailHeading = Float.NaN;
    private int lastCarveTrailPrevSize = -1;
    private int lastCarveTrailCurSize = -1;

    private static final int CARVE_STATIONARY_INTERVAL = 4;

    /** Last position+heading where the full hull carve was applied. */
    private double lastFullCarveX = Double.NaN;
    private double lastFullCarveY = Double.NaN;
    private double lastFullCarveZ = Double.NaN;
    private float lastFullCarveHeading = Float.NaN;
    private int lastFullCarveHullSize = -1;
    private int lastFullCarveTick = 0;

    /**
     * A size of -1 cannot match any real set size, so resetting these forces the next carve and
     * trail comparisons to miss.
     */
    private void invalidateSelfCollisionCache() {
        cachedSelfCollisionPositions = null;
        cachedSelfProjectilePositions = null;
        lastRestoreCarveSize = -1;
        lastCarveTrailPrevSize = -1;
        lastCarveTrailCurSize = -1;
        lastFullCarveHullSize = -1;
    }

    private Set<BlockPos> computeSelfProjectileWorldPositions() {
        Vec3 sp = trackingPosition();
        if (cachedSelfProjectilePositions != null
                && cachedSelfProjX == sp.x && cachedSelfProjY == sp.y && cachedSelfProjZ == sp.z
                && cachedSelfProjHeading == heading && cachedSelfProjAge == tickCount) {
            return cachedSelfProjectilePositions;
        }
        Set<BlockPos> fresh = computeWorldPositionsFrom(sp, shipProjectileBlockPositions, true);
        cachedSelfProjectilePositions = fresh;
        cachedSelfProjX = sp.x;
        cachedSelfProjY = sp.y;
        cachedSelfProjZ = sp.z;
        cachedSelfProjHeading = heading;
        cachedSelfProjAge = tickCount;
        return fresh;
    }

    public Set<BlockPos> computeCollisionPositions(Vec3 origin) {
        Vec3 sp = trackingPosition();
        // Exact double equality decides cache use. Any other origin, however close, is computed
        // fresh and is not memoised.
        if (origin.x == sp.x && origin.y == sp.y && origin.z == sp.z) {
            if (cachedSelfCollisionPositions != null
                    && cachedSelfX == sp.x && cachedSelfY == sp.y && cachedSelfZ == sp.z
                    && cachedSelfHeading == heading && cachedSelfAge == tickCount) {
                // The cached set is shared across calls in the same tick, so callers must not
                // modify it.
                return cachedSelfCollisionPositions;
            }
            Set<BlockPos> fresh = computeWorldPositionsFrom(origin, shipCollisionPositions, true);
            cachedSelfCollisionPositions = fresh;
            cachedSelfX = sp.x;
            cachedSelfY = sp.y;
            cachedSelfZ = sp.z;
            cachedSelfHeading = heading;
            cachedSelfAge = tickCount;
            return fresh;
        }
        // Non-self origins always recompute and leave the memo alone.
        return computeWorldPositionsFrom(origin, shipCollisionPositions, true);
    }

    /**
     * Translate ship-relative block positions into world coordinates.
     * When {@code includeUpperCellOnFractionalY} is true and the origin Y's fractional part
     * rounds to at least one eighth of a block (but not up to a whole block), every block
     * also contributes the cell above it.
     */
    private Set<BlockPos> computeWorldPositionsFrom(Vec3 origin, Set<BlockPos> relPositions,
                                                     boolean includeUpperCellOnFractionalY) {
        int capacity = relPositions.size() * (includeUpperCellOnFractionalY ? 4 : 2);
        Set<BlockPos> positions = new HashSet<>(capacity);
        if (relPositions.isEmpty()) return positions;
        double cos = rotationCos();
        double sin = rotationSin();
        // Fractional Y in eighths of a block decides whether the row above counts as occupied.
        double yFrac = origin.y - Math.floor(origin.y);
        // Fractional Y in eighths. For example, y = 64.3 gives 2.4, which rounds to 2 and adds the
        // upper cell. y = 64.05 gives 0, which adds none. y = 64.97 rounds to 8 and is reset to 0,
        // because the floor of y + rel will already land in the next row up.
        int fracEighths = (int) Math.round(yFrac * 8.0);
        if (fracEighths >= 8) fracEighths = 0; // round-up edge
        boolean emitUpper = includeUpperCellOnFractionalY && fracEighths >= 1;
        for (BlockPos relPos : relPositions) {
            double rotX = relPos.getX() * cos - relPos.getZ() * sin;
            double rotZ = relPos.getX() * sin + relPos.getZ() * cos;
            int worldX = (int) Math.floor(origin.x + rotX);
            // Only yaw rotation is applied. Relative Y is added unrotated.
            int worldY = (int) Math.floor(origin.y + relPos.getY());
            int worldZ = (int) Math.floor(origin.z + rotZ);
            positions.add(new BlockPos(worldX, worldY, worldZ));
            if (emitUpper) positions.add(new BlockPos(worldX, worldY + 1, worldZ));
        }
        return positions;
    }


    /** Reconcile ghast-drive body entities with the current set of ghast-drive blocks. */
    private void ensureGhastDriveBodies(ServerLevel world) {
        // No drives and no tracked bodies means there is nothing to reconcile.
        if (!hasAnyGhastDrive && ghastBodyByRel.isEmpty()) return;
        // An empty ship keeps no bodies at all.
        if (shipBlocks.isEmpty()) {
            discardGhastDriveBodies(world);
            return;
        }
        // Prune bodies whose entity is gone or removed.
        Iterator<Map.Entry<BlockPos, UUID>> it = ghastBodyByRel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, UUID> entry = it.next();
            Entity e = world.getEntity(entry.getValue());
            // Prunes entries whose UUID no longer resolves to a live GhastDriveBodyEntity, so a
            // new body is spawned for them below.
            if (e == null || e.isRemoved() || !(e instanceof GhastDriveBodyEntity)) {
                it.remove();
            }
        }

        float headingDelta = heading - originalHeading;
        double cos = rotationCos();
        double sin = rotationSin();
        Vec3 shipPos = trackingPosition();
        Set<BlockPos> seenThisTick = new HashSet<>();

        for (GhastDriveCacheEntry entry : ghastDriveCache) {
            BlockPos rel = entry.rel();
            Integer idx = relPosToBlockIndex.get(rel);
            // Cache entries whose position no longer maps to a stored block are skipped and
            // dropped by the retainAll below.
            if (idx == null) continue;
            StoredBlock sb = shipBlocks.get(idx);
            BlockState state = sb.blockState();
            // The stored block may have been replaced, so the type is checked again before the
            // position is kept.
            if (state.getBlock() != MagicDriveMod.GHAST_DRIVE_BLOCK) continue;
            seenThisTick.add(rel);

            Direction facing = entry.facing();
            float bodyYaw = facing.toYRot() + headingDelta;

            // Offset 0.75 blocks in the facing direction, then rotate with the ship.
            double localX = rel.getX() + facing.getStepX() * 0.75;
            double localZ = rel.getZ() + facing.getStepZ() * 0.75;
            // For example, rel (2,0,0) facing east with a heading delta of 0 gives localX 2.75, so
            // the body sits at shipX + 2.75.
            double bx = shipPos.x + (localX * cos - localZ * sin);
            // Lift the body 0.5 blocks above the block's base.
            double by = shipPos.y + rel.getY() + 0.5;
            double bz = shipPos.z + (localX * sin + localZ * cos);

            // Read current sugar level from the stored block entity data; default to 6.
            int sugar = 6;
            CompoundTag nbt = sb.blockEntityNbt();
            // A missing tag or missing key falls back to 6, the full level.
            if (nbt != null && nbt.contains("SugarLevel")) sugar = nbt.getIntOr("SugarLevel", 6);
            int bodyTint = GhastDriveBlock.computeTint(sugar);

            UUID uuid = ghastBodyByRel.get(rel);
            GhastDriveBodyEntity body = (uuid != null && world.getEntity(uuid) instanceof GhastDriveBodyEntity g) ? g : null;
            if (body == null) {
                body = new GhastDriveBodyEntity(MagicDriveMod.GHAST_DRIVE_BODY_ENTITY_TYPE, world);
                // Link, tint, sugar and pose are set before addFreshEntity so the body is complete
                // when it enters the level.
                body.setAttachedToShip(true);
                body.setTint(bodyTint);
                body.setSugar(sugar);
                body.snapTo(bx, by, bz, bodyYaw, 0);
                body.setShipLink(this.getUUID(), rel);
                world.addFreshEntity(body);
                ghastBodyByRel.put(rel, body.getUUID());
            } else {
                body.setPos(bx, by, bz);
                body.setYRot(bodyYaw);
                body.setXRot(0f);
                body.setTint(bodyTint);
                body.setSugar(sugar);
                body.setShipLink(this.getUUID(), rel);
            }
        }

        // Any mapping whose position held no ghast drive this pass is removed from the map.
        ghastBodyByRel.keySet().retainAll(seenThisTick);
    }

    /** Feed sugar to a ghast drive block. Returns the new sugar level, 0 if already full, or -1 if absent. */
    public int feedGhastDrive(BlockPos rel) {
        Integer idx = relPosToBlockIndex.get(rel);
        // Guards a stale index that is outside shipBlocks.
        if (idx == null || idx < 0 || idx >= shipBlocks.size()) return -1;
        StoredBlock sb = shipBlocks.get(idx);
        if (sb.blockState().getBlock() != MagicDriveMod.GHAST_DRIVE_BLOCK) return -1;
        CompoundTag nbt = sb.blockEntityNbt();
        // A ghast drive with no stored block-entity data reports -1, the same as a missing drive.
        if (nbt == null) return -1;
        int level = nbt.getIntOr("SugarLevel", 6);
        // 6 is the cap. A full drive reports 0, so any positive return value is the new level.
        if (level >= 6) return 0;
        int newLevel = level + 1;
        // Edits the stored NBT in place. The next ensureGhastDriveBodies pass pushes the new level
        // and tint to the body.
        nbt.putInt("SugarLevel", newLevel);
        return newLevel;
    }

    /**
     * Drive positions and facings iterated by ensureGhastDriveBodies. The facing comes from this
     * entry, not from the stored block state.
     */
    private record GhastDriveCacheEntry(BlockPos rel, Direction facing) {}
    private final List<GhastDriveCacheEntry> ghastDriveCache = new ArrayList<>();

    /**
     * AABB of the placed hull at {@code placeOrigin} after rotating by {@code quarterTurns * 90°}.
     * Each rotated cell is treated as a unit cube, so the max sides include the full +1.
     * Returns {@code null} when there are no non-air blocks.
     */
    private AABB computePlacedHullBox(BlockPos placeOrigin, int quarterTurns) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().isAir()) continue;
            BlockPos rotated = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
            BlockPos worldP = placeOrigin.offset(rotated);
            if (worldP.getX() < minX) minX = worldP.getX();
            // Maxima add 1 so the box covers whole cells. For example, cells at x = 3..5 give minX
            // 3 and maxX 6.
            if (worldP.getX() + 1.0 > maxX) maxX = worldP.getX() + 1.0;
            if (worldP.getY() < minY) minY = worldP.getY();
            if (worldP.getY() + 1.0 > maxY) maxY = worldP.getY() + 1.0;
            if (worldP.getZ() < minZ) minZ = worldP.getZ();
            if (worldP.getZ() + 1.0 > maxZ) maxZ = worldP.getZ() + 1.0;
        }
        // Still infinite only when every block is air, or the ship has no blocks.
        if (minX == Double.POSITIVE_INFINITY) return null;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Set of integer-grid cells occupied by the non-air blocks of the placed hull at
     * {@code placeOrigin} post-rotation.
     */
    private Set<BlockPos> computePlacedHullCells(BlockPos placeOrigin, int quarterTurns) {
        java.util.HashSet<BlockPos> cells = new java.util.HashSet<>();
        for (StoredBlock sb : shipBlocks) {
            if (sb.blockState().isAir()) continue;
            BlockPos rotated = ShipAssembler.rotateRelativePos(sb.relativePos(), quarterTurns);
            cells.add(placeOrigin.offset(rotated));
        }
        return cells;
    }

    /**
     * True when no hull cell lies at or directly below the mob's feet within its footprint,
     * but a hull cell lies within the two cells above its head.
     */
    private static boolean shouldNudgeForLanding(Entity mob, double finalX, double finalY, double finalZ,
                                                 Set<BlockPos> placedCells) {
        net.minecraft.world.phys.AABB mobBb = mob.getBoundingBox();
        double halfX = (mobBb.maxX - mobBb.minX) * 0.5;
        double halfZ = (mobBb.maxZ - mobBb.minZ) * 0.5;
        double height = mobBb.maxY - mobBb.minY;
        // Footprint cells the mob overlaps. For example, width 0.6 centred at x = 10.5 spans
        // 10.2..10.8, so only cell 10.
        int xLo = (int) Math.floor(finalX - halfX);
        int xHi = (int) Math.floor(finalX + halfX);
        int zLo = (int) Math.floor(finalZ - halfZ);
        int zHi = (int) Math.floor(finalZ + halfZ);
        int feetY = (int) Math.floor(finalY);
        int topY = (int) Math.floor(finalY + height);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // Check (1): hull at the feet or directly below means the mob is standing on it.
        for (int x = xLo; x <= xHi; x++) {
            for (int z = zLo; z <= zHi; z++) {
                // Checks the feet cell and the one below. Standing on the hull wins over any hull
                // overhead.
                for (int dy = -1; dy <= 0; dy++) {
                    cur.set(x, feetY + dy, z);
                    if (placedCells.contains(cur)) {
                        return false;
                    }
                }
            }
        }
        // Check (2): hull in the two cells above the mob's head.
        for (int y = topY + 1; y <= topY + 2; y++) {
            for (int x = xLo; x <= xHi; x++) {
                for (int z = zLo; z <= zHi; z++) {
                    cur.set(x, y, z);
                    if (placedCells.contains(cur)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Pushes the mob's footprint clear of the hull AABB. Picks the horizontal direction with
     * the smallest exit distance (plus 0.5 clearance) and shifts the mob's centre along it.
     * Y is never touched. Returns the position unchanged when the boxes don't intersect.
     */
    private static Vec3 nudgeMobClearOfHull(Entity mob, double finalX, double finalY, double finalZ, AABB hullBox) {
        net.minecraft.world.phys.AABB mobBb = mob.getBoundingBox();
        double mobHalfX = (mobBb.maxX - mobBb.minX) * 0.5;
        double mobHalfZ = (mobBb.maxZ - mobBb.minZ) * 0.5;
        double mobMinX = finalX - mobHalfX;
        double mobMaxX = finalX + mobHalfX;
        double mobMinY = finalY;
        double mobMaxY = finalY + (mobBb.maxY - mobBb.minY);
        double mobMinZ = finalZ - mobHalfZ;
        double mobMaxZ = finalZ + mobHalfZ;
        // Strict comparisons, so boxes that only touch faces do not count as intersecting.
        boolean intersects = mobMaxX > hullBox.minX && mobMinX < hullBox.maxX
                && mobMaxY > hullBox.minY && mobMinY < hullBox.maxY
                && mobMaxZ > hullBox.minZ && mobMinZ < hullBox.maxZ;
        if (!intersects) return new Vec3(finalX, finalY, finalZ);

        final double CLEARANCE = 0.5;
        // For example, with a hull spanning x 0..5 and a mob of width 0.6 at x = 1: +X needs 4.8
        // and -X needs 1.8. The mob moves to x = -0.8, with its edge 0.5 clear of the hull.
        double exitPlusX = hullBox.maxX - mobMinX + CLEARANCE;
        double exitMinusX = mobMaxX - hullBox.minX + CLEARANCE;
        double exitPlusZ = hullBox.maxZ - mobMinZ + CLEARANCE;
        double exitMinusZ = mobMaxZ - hullBox.minZ + CLEARANCE;
        // Ties prefer +X, then -X, then +Z, then -Z.
        double best = exitPlusX; int bestDir = 0;
        if (exitMinusX < best) { best = exitMinusX; bestDir = 1; }
        if (exitPlusZ < best) { best = exitPlusZ; bestDir = 2; }
        if (exitMinusZ < best) { best = exitMinusZ; bestDir = 3; }
        switch (bestDir) {
            case 0 -> finalX += best;
            case 1 -> finalX -= best;
            case 2 -> finalZ += best;
            case 3 -> finalZ -= best;
        }
        return new Vec3(finalX, finalY, finalZ);
    }


    private void discardGhastDriveBodies(ServerLevel world) {
        for (UUID uuid : ghastBodyByRel.values()) {
            Entity e = world.getEntity(uuid);
            if (e != null) e.discard();
        }
        // The map is cleared even for UUIDs whose entity did not resolve.
        ghastBodyByRel.clear();
    }

}
