package net.galbenix.mod.cannon;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.CannonBlock;
import net.galbenix.mod.block.CannonBlockEntity;

/**
 * Places outpost-managed cannons on the towers of pillager outposts.
 *
 * <p>Detection hooks {@link ServerChunkEvents#CHUNK_LOAD}: when a chunk holding a pillager
 * outpost structure start loads (and cannons are enabled), the tallest piece of the structure
 * is taken as the tower and queued. Each outpost is handled at most once, tracked by
 * {@link OutpostCannonState}.
 *
 * <p>Placement is deferred until all chunks covering the tower are loaded, giving up after
 * {@link #MAX_WAIT_TICKS} ticks. Cannons go into gaps of the tower's fence railing, or, when
 * no railing is found, onto the edges of the tower's platform floor, one per horizontal side.
 */
public final class OutpostCannonPlacer {
    private OutpostCannonPlacer() {}

    /** A layer only counts as floor if at least this fraction of it is solid. */
    private static final double FLOOR_SOLID_FRACTION = 0.40;
    /** The layer above the floor must be at least this open (air). */
    private static final double FLOOR_AIR_FRACTION = 0.40;
    /** Give up waiting for the outpost's chunks after ~30 seconds (600 ticks). */
    private static final int MAX_WAIT_TICKS = 20 * 30;
    /** Horizontal padding of the operator box around the tower. */
    private static final int OPERATOR_RADIUS = 24;
    /** How far the operator box reaches below the tower. */
    private static final int OPERATOR_DEPTH = 8;

    /**
     * An outpost waiting for its tower chunks. waited counts only ticks of its own level on which
     * chunks were still missing.
     */
    private static final class Pending {
        final ServerLevel level;
        final StructureStart start;
        final BoundingBox tower;
        int waited;

        Pending(ServerLevel level, StructureStart start, BoundingBox tower) {
            this.level = level;
            this.start = start;
            this.tower = tower;
        }
    }

    /**
     * A single list for all levels. Each level's tick skips entries of other levels, and server
     * stop clears it so no level stays referenced.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    public static void register() {
        ServerChunkEvents.CHUNK_LOAD.register(OutpostCannonPlacer::onChunkLoad);
        ServerTickEvents.END_LEVEL_TICK.register(OutpostCannonPlacer::onWorldTick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> PENDING.clear());
    }

    private static void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean newlyGenerated) {
        // A cheap check before any registry lookup, since most chunks hold no structure start.
        if (chunk.getAllStarts().isEmpty()) return;
        if (!level.getGameRules().get(MagicDriveMod.ENABLE_CANNONS)) return;
        try {
            Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            Structure outpost = structures.getValue(BuiltinStructures.PILLAGER_OUTPOST);
            if (outpost == null) return;
            StructureStart start = chunk.getStartForStructure(outpost);
            if (start == null || !start.isValid()) return;

            OutpostCannonState state = OutpostCannonState.get(level);
            ChunkPos startChunk = start.getChunkPos();
            // Starts are keyed by their start chunk, so reloading the same chunk does not queue
            // the outpost twice.
            if (state.isProcessed(startChunk)) return;

            BoundingBox tower = tallestPiece(start.getPieces());
            if (tower == null) return;

            // Marked before placement succeeds. An outpost whose wait times out or whose placement
            // fails is never tried again.
            state.markProcessed(startChunk);
            PENDING.add(new Pending(level, start, tower));
            MagicDriveMod.LOGGER.info("OutpostCannonPlacer: detected outpost (start chunk {}) — queued for placement", startChunk);
        } catch (Throwable t) {
            MagicDriveMod.LOGGER.error("OutpostCannonPlacer: detection failed", t);
        }
    }

    private static void onWorldTick(ServerLevel level) {
        if (PENDING.isEmpty()) return;
        var it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.level != level) continue;
            if (!towerChunksLoaded(level, p.tower)) {
                // Gives up on the 601st tick without all tower chunks.
                if (++p.waited > MAX_WAIT_TICKS) {
                    MagicDriveMod.LOGGER.debug("OutpostCannonPlacer: gave up waiting for outpost chunks at {}", p.tower.getCenter());
                    it.remove();
                }
                continue;
            }
            try {
                placeOutpostCannons(level, p.tower);
            } catch (Throwable t) {
                MagicDriveMod.LOGGER.error("OutpostCannonPlacer: placement failed", t);
            }
            // Removed after success or failure alike; there is no retry.
            it.remove();
        }
    }

    private static boolean towerChunksLoaded(ServerLevel level, BoundingBox tower) {
        // An arithmetic shift floors negatives too, e.g. block -1 >> 4 is chunk -1 and block 17 is
        // chunk 1.
        int minCX = tower.minX() >> 4, maxCX = tower.maxX() >> 4;
        int minCZ = tower.minZ() >> 4, maxCZ = tower.maxZ() >> 4;
        for (int cxk = minCX; cxk <= maxCX; cxk++) {
            for (int czk = minCZ; czk <= maxCZ; czk++) {
                if (!level.hasChunk(cxk, czk)) return false;
            }
        }
        return true;
    }

    /**
     * The operator box's max X/Z are one past the tower because tower bounds are inclusive block
     * coordinates.
     */
    private static void placeOutpostCannons(ServerLevel level, BoundingBox tower) {
        int railY = findRailingY(level, tower);
        // Integer.MIN_VALUE marks "no railing layer found".
        int[] ring = railY == Integer.MIN_VALUE ? null : fenceRingBounds(level, tower, railY);
        int cx = (tower.minX() + tower.maxX()) / 2;
        int cz = (tower.minZ() + tower.maxZ()) / 2;

        // With a fence ring found, the floor is the layer under the railing and cannons go
        // into gaps of the ring; without one, fall back to scanning for a platform floor.
        int platformFloorY;
        if (ring != null) {
            // The railing is assumed to stand directly on the floor.
            platformFloorY = railY - 1;
        } else {
            platformFloorY = findPlatformFloorY(level, tower);
            if (platformFloorY == Integer.MIN_VALUE) {
                MagicDriveMod.LOGGER.debug("OutpostCannonPlacer: no railing or platform floor in tower {}", tower);
                return;
            }
        }

        // One operator box around the whole tower, shared by every cannon placed on it.
        AABB operatorBox = new AABB(
                tower.minX() - OPERATOR_RADIUS,
                tower.minY() - OPERATOR_DEPTH,
                tower.minZ() - OPERATOR_RADIUS,
                tower.maxX() + 1 + OPERATOR_RADIUS,
                tower.maxY() + 2,
                tower.maxZ() + 1 + OPERATOR_RADIUS);

        int placed = 0;
        // At most four cannons, one per horizontal side, each facing outward on that side.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos slot = ring != null
                    ? findGapSlot(level, railY, ring, dir)
                    : findFiringSlot(level, cx, cz, platformFloorY, tower, dir);
            if (slot == null) continue;
            if (placeCannon(level, slot, dir, operatorBox)) placed++;
        }
        MagicDriveMod.LOGGER.info("OutpostCannonPlacer: placed {} cannon(s) on outpost at {}",
                placed, tower.getCenter());
    }

    /**
     * Highest Y in the tower with at least {@value MIN_RING_FENCES} fences, taken as the
     * railing layer — or {@code Integer.MIN_VALUE} when no layer has that many.
     */
    private static final int MIN_RING_FENCES = 12;

    /**
     * Scans top-down, so the highest layer with enough fences wins, not the one with the most.
     * Each layer reads the full tower footprint.
     */
    private static int findRailingY(ServerLevel level, BoundingBox tower) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = tower.maxY(); y >= tower.minY(); y--) {
            int fences = 0;
            for (int x = tower.minX(); x <= tower.maxX(); x++) {
                for (int z = tower.minZ(); z <= tower.maxZ(); z++) {
                    if (isFence(level.getBlockState(p.set(x, y, z)))) fences++;
                }
            }
            if (fences >= MIN_RING_FENCES) return y;
        }
        return Integer.MIN_VALUE;
    }

    /** XZ extent of the fence ring at the layer, or null when too sparse to trust. */
    private static int[] fenceRingBounds(ServerLevel level, BoundingBox tower, int railY) {
        // With at least MIN_RING_FENCES fences found these sentinels are always overwritten.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = tower.minX(); x <= tower.maxX(); x++) {
            for (int z = tower.minZ(); z <= tower.maxZ(); z++) {
                if (isFence(level.getBlockState(p.set(x, railY, z)))) {
                    n++;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (z < minZ) minZ = z;
                    if (z > maxZ) maxZ = z;
                }
            }
        }
        // The same threshold as findRailingY on the same layer, so with unchanged blocks a railing
        // found there yields bounds.
        if (n < MIN_RING_FENCES) return null;
        return new int[]{minX, maxX, minZ, maxZ};
    }

    private static boolean isFence(BlockState state) {
        return state.getBlock() instanceof FenceBlock;
    }

    /**
     * A ring side's cannon slot: the position on the ring's {@code dir} edge nearest the
     * edge's middle where the railing has an open gap flanked by fences on both sides and
     * a non-air block below; null if there is none.
     *
     * @param railY y of the fences; the floor under the gap is at {@code railY-1}
     */
    private static BlockPos findGapSlot(ServerLevel level, int railY, int[] ring, Direction dir) {
        int minX = ring[0], maxX = ring[1], minZ = ring[2], maxZ = ring[3];
        int floorY = railY - 1;
        // NORTH and SOUTH edges run along X at a fixed Z; WEST and EAST run along Z at a fixed X.
        boolean alongX = dir.getAxis() == Direction.Axis.Z;
        int fixed, from, to;
        switch (dir) {
            case NORTH -> { fixed = minZ; from = minX; to = maxX; }
            case SOUTH -> { fixed = maxZ; from = minX; to = maxX; }
            case WEST -> { fixed = minX; from = minZ; to = maxZ; }
            case EAST -> { fixed = maxX; from = minZ; to = maxZ; }
            // Only vertical directions land here; the caller passes horizontal ones only.
            default -> { return null; }
        }
        double center = (from + to) / 2.0;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int v = from; v <= to; v++) {
            int x = alongX ? v : fixed;
            int z = alongX ? fixed : v;
            if (!isWindowOpen(level.getBlockState(p.set(x, railY, z)))) continue;
            // The two neighbours along the edge must both be fences, i.e. a gap with railing on
            // both sides.
            int a1x = alongX ? x - 1 : x, a1z = alongX ? z : z - 1;
            int a2x = alongX ? x + 1 : x, a2z = alongX ? z : z + 1;
            if (!isFence(level.getBlockState(p.set(a1x, railY, a1z)))
                    || !isFence(level.getBlockState(p.set(a2x, railY, a2z)))) continue;
            if (level.getBlockState(p.set(x, floorY, z)).isAir()) continue; // nothing to stand on
            double d = Math.abs(v - center);
            // Strict < keeps the first-scanned slot on a tie, the lower X or Z.
            if (d < bestDist) {
                bestDist = d;
                // The slot sits in the railing layer itself, on top of the floor cell.
                best = new BlockPos(x, railY, z);
            }
        }
        return best;
    }

    /** The generated piece with the greatest Y span — the tower, not the wide camp base. */
    private static BoundingBox tallestPiece(List<StructurePiece> pieces) {
        BoundingBox best = null;
        int bestSpan = -1;
        for (StructurePiece p : pieces) {
            BoundingBox b = p.getBoundingBox();
            // Strict > keeps the first piece on equal spans. An empty list returns null.
            if (b.getYSpan() > bestSpan) {
                bestSpan = b.getYSpan();
                best = b;
            }
        }
        return best;
    }

    /**
     * Scanning down from the top of the tower, the second floor layer (mostly solid at
     * {@code y}, mostly air at {@code y+1}); two layers are skipped after each one found.
     * Falls back to the only floor found, or {@code Integer.MIN_VALUE} if there is none.
     */
    private static int findPlatformFloorY(ServerLevel level, BoundingBox tower) {
        int floorsSeen = 0;
        int lastFloorY = Integer.MIN_VALUE;
        // The bottom layer minY is never tested. At maxY the check reads y + 1, one layer above
        // the box.
        for (int y = tower.maxY(); y > tower.minY(); ) {
            if (!isFloorLayer(level, tower, y)) { y--; continue; }
            floorsSeen++;
            lastFloorY = y;
            if (floorsSeen == 2) return y;
            // Skipping two layers keeps adjacent solid layers under one floor from counting as a
            // second floor.
            y -= 2;
        }
        if (floorsSeen == 1) return lastFloorY;
        return Integer.MIN_VALUE;
    }

    private static boolean isFloorLayer(ServerLevel level, BoundingBox tower, int y) {
        int area = 0, solid = 0, airAbove = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = tower.minX(); x <= tower.maxX(); x++) {
            for (int z = tower.minZ(); z <= tower.maxZ(); z++) {
                area++;
                if (!level.getBlockState(p.set(x, y, z)).isAir()) solid++;
                if (level.getBlockState(p.set(x, y + 1, z)).isAir()) airAbove++;
            }
        }
        if (area == 0) return false;
        // Example: a 7x7 footprint has 49 cells, so at least 20 solid cells and 20 air cells above
        // are needed.
        return (double) solid / area >= FLOOR_SOLID_FRACTION
                && (double) airAbove / area >= FLOOR_AIR_FRACTION;
    }

    /**
     * Finds a cannon slot on the floor edge facing {@code dir}: walks outward from the
     * center along {@code dir} to the last non-air floor cell inside the tower, then picks
     * the floor cell along that edge nearest its middle whose outward neighbour above the
     * floor is open.
     */
    private static BlockPos findFiringSlot(ServerLevel level, int cx, int cz, int floorY,
                                           BoundingBox tower, Direction dir) {
        // Bounds every walk; the footprint checks stop it earlier anyway.
        int span = Math.max(tower.getXSpan(), tower.getZSpan());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // 1) Walk outward from center to the floor's edge, staying inside the tower's footprint.
        int edgeStep = -1;
        for (int step = 1; step <= span; step++) {
            int nx = cx + dir.getStepX() * step;
            int nz = cz + dir.getStepZ() * step;
            if (nx < tower.minX() || nx > tower.maxX() || nz < tower.minZ() || nz > tower.maxZ()) break;
            if (level.getBlockState(p.set(nx, floorY, nz)).isAir()) break;
            edgeStep = step;
        }
        // The center cell is not checked. -1 means the first step was already air or outside the
        // tower.
        if (edgeStep < 0) return null;

        int baseX = cx + dir.getStepX() * edgeStep;
        int baseZ = cz + dir.getStepZ() * edgeStep;
        // Offsets along perp are positive on the clockwise side (pMax) and negative on the other
        // (pMin).
        Direction perp = dir.getClockWise();

        // 2) The edge segment: contiguous non-air floor cells along the perpendicular.
        int pMin = 0, pMax = 0;
        for (int d = 1; d <= span; d++) {
            int px = baseX + perp.getStepX() * d, pz = baseZ + perp.getStepZ() * d;
            if (px < tower.minX() || px > tower.maxX() || pz < tower.minZ() || pz > tower.maxZ()) break;
            if (level.getBlockState(p.set(px, floorY, pz)).isAir()) break;
            pMax = d;
        }
        for (int d = 1; d <= span; d++) {
            int px = baseX - perp.getStepX() * d, pz = baseZ - perp.getStepZ() * d;
            if (px < tower.minX() || px > tower.maxX() || pz < tower.minZ() || pz > tower.maxZ()) break;
            if (level.getBlockState(p.set(px, floorY, pz)).isAir()) break;
            pMin = -d;
        }

        // 3) The floor cell in the segment nearest its middle with an open cell in front of it
        //    one block above the floor.
        double mid = (pMin + pMax) / 2.0;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int d = pMin; d <= pMax; d++) {
            int px = baseX + perp.getStepX() * d, pz = baseZ + perp.getStepZ() * d;
            if (level.getBlockState(p.set(px, floorY, pz)).isAir()) continue; // no floor here
            int fx = px + dir.getStepX(), fz = pz + dir.getStepZ();
            if (!isWindowOpen(level.getBlockState(p.set(fx, floorY + 1, fz)))) continue; // blocked in front
            double dist = Math.abs(d - mid);
            if (dist < bestDist) {
                bestDist = dist;
                // The slot is the cell on top of the floor, not the floor cell.
                best = new BlockPos(px, floorY + 1, pz);
            }
        }
        if (best != null) return best;

        // 4) No open cell in front anywhere on the segment: use the segment's middle.
        int md = (int) Math.round(mid);
        return new BlockPos(baseX + perp.getStepX() * md, floorY + 1, baseZ + perp.getStepZ() * md);
    }

    /**
     * Places one cannon at {@code pos} facing {@code facing}: clears the cell in front and
     * the cell above that, places the unloaded cannon block and marks its block entity as
     * outpost-managed with the operator box.
     */
    private static boolean placeCannon(ServerLevel level, BlockPos pos, Direction facing, AABB operatorBox) {
        if (!level.isLoaded(pos)) return false;
        // open the cell in front of the cannon and the one above it
        clearIfSolid(level, pos.relative(facing));
        clearIfSolid(level, pos.relative(facing).above());
        BlockState state = MagicDriveMod.CANNON_BLOCK.defaultBlockState()
                .setValue(CannonBlock.FACING, facing)
                .setValue(CannonBlock.LOADED, false);
        // Only UPDATE_CLIENTS is passed, with no neighbour-update flag.
        if (!level.setBlock(pos, state, Block.UPDATE_CLIENTS)) return false;
        BlockEntity be = level.getBlockEntity(pos);
        // Returns false if the block entity is missing or of another type, even though the block
        // was placed.
        if (be instanceof CannonBlockEntity cannon) {
            cannon.setOutpost(true, operatorBox);
            return true;
        }
        return false;
    }

    /** Air, snow layers and any replaceable block count as an opening. */
    private static boolean isWindowOpen(BlockState state) {
        return state.isAir() || state.is(Blocks.SNOW) || state.canBeReplaced();
    }

    private static void clearIfSolid(ServerLevel level, BlockPos pos) {
        // Only loaded positions are changed; any non-air block is removed.
        if (level.isLoaded(pos) && !level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
