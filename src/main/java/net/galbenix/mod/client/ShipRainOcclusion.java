package net.galbenix.mod.client;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.entity.ShipEntity;

/**
 * Lazily-built "which world columns are covered by a ship's roof" map. For every world column (x, z) under a
 * ship near the camera it holds the highest solid ship-block world Y, so a rain particle can ask in O(1) whether
 * a ship roof is over its column.
 *
 * <p>The map is rebuilt only when the level changes or the game tick advances. Each ship's column-deduped roof
 * cells are cached (keyed on ship instance + block count), so steady-state rebuilds just transform those cells
 * rather than re-walking every stored block.
 */
public final class ShipRainOcclusion {

    private ShipRainOcclusion() {}

    private static final int RAIN_RADIUS = 10;

    /** Max horizontal distance (blocks) from the camera to a ship's centre for the ship to count as a rain
     *  occluder. */
    private static final int SHIP_CULL_RADIUS = 80;

    /** Packed world column (x, z) → highest ship-block world Y over it. */
    private static final Long2IntOpenHashMap ROOF = new Long2IntOpenHashMap();

    static {
        // Integer.MIN_VALUE marks an uncovered column and sits below every real Y, so the first
        // stamp on a column always wins the comparison in stamp.
        ROOF.defaultReturnValue(Integer.MIN_VALUE);
    }

    /** Per-ship cached set of distinct roof columns: {blockCount, {x, maxRelSolidY, z} …} in STORAGE coords. Re-
     *  derived only when the ship's block count changes, so steady-state rebuilds just transform these cells
     *  instead of re-walking every block on the hull. Keyed weakly so it doesn't pin unloaded ships. */
    private record RoofCells(int blockCount, int[] cells) {}

    private static final WeakHashMap<ShipEntity, RoofCells> ROOF_CELL_CACHE = new WeakHashMap<>();

    private static ClientLevel builtLevel;
    private static long builtGameTime = Long.MIN_VALUE;

    /** Highest solid ship-block world Y over column (x, z), or {@link Integer#MIN_VALUE} if uncovered. Rebuilds the
     *  roof map lazily (level change or new game tick). */
    public static int roofTopYAt(int x, int z) {
        ensureBuilt();
        return ROOF.get(pack(x, z));
    }

    private static void ensureBuilt() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, drop the map and the level reference so the next level seen always
            // triggers a rebuild.
            if (!ROOF.isEmpty()) ROOF.clear();
            builtLevel = null;
            builtGameTime = Long.MIN_VALUE;
            return;
        }
        long gt = level.getGameTime();
        // Every rain particle in the same tick shares one build; only a new level or a new game
        // tick rebuilds.
        if (level == builtLevel && gt == builtGameTime) return;
        builtLevel = level;
        builtGameTime = gt;
        rebuild(level, mc);
    }

    private static void rebuild(ClientLevel level, Minecraft mc) {
        ROOF.clear();
        // Cull ships by the distance of their centre from the camera in XZ, so a far ship skips its transform loop.
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        // Compared against the squared distance so no square root is taken; 80 blocks gives 6400.
        double cullSq = (double) SHIP_CULL_RADIUS * (double) SHIP_CULL_RADIUS;
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof ShipEntity ship)) continue;
            double dx = ship.getX() - cam.x;
            double dz = ship.getZ() - cam.z;
            if (dx * dx + dz * dz > cullSq) continue; // too far from the camera

            // cached column-deduped roof (max solid Y per column) in storage coords, re-derived when the block count changes
            RoofCells roof = roofCellsFor(ship);
            // A ship with no solid blocks contributes no columns.
            if (roof.cells.length == 0) continue;

            // rotate the storage-space cells by the heading change since the ship was built
            double rad = Math.toRadians(ship.getSyncedHeading() - ship.getOriginalHeading());
            double cos = Math.cos(rad), sin = Math.sin(rad);
            double ox = ship.getX(), oy = ship.getY(), oz = ship.getZ();
            // stamp all 4 corners of every roof cell so the map covers the cell's full (x..x+1, z..z+1) footprint
            int[] cells = roof.cells;
            for (int i = 0; i < cells.length; i += 3) {
                int rx = cells[i], ry = cells[i + 1], rz = cells[i + 2];
                // Rotates (rx, rz) about the ship origin; for a 90° heading change cos is 0 and
                // sin is 1, so cell (2, 0) lands at (ox, oz + 2) before flooring.
                int wx = Mth.floor(ox + cos * rx - sin * rz);
                int wz = Mth.floor(oz + sin * rx + cos * rz);
                int wy = Mth.floor(oy + ry);
                // A rotated cell can straddle up to four columns, so the neighbours are stamped
                // with the same Y.
                stamp(wx, wz, wy);
                stamp(wx + 1, wz, wy);
                stamp(wx, wz + 1, wy);
                stamp(wx + 1, wz + 1, wy);
            }
        }
    }

    private static void stamp(int x, int z, int y) {
        long key = pack(x, z);
        // Only ever raises the stored Y, so where ships overlap the highest roof is kept.
        if (y > ROOF.get(key)) ROOF.put(key, y);
    }

    /** The ship's column-deduped, per-column roof (max solid Y) in STORAGE coords, cached. Re-derived only when the
     *  ship's block count changes. */
    private static RoofCells roofCellsFor(ShipEntity ship) {
        List<net.galbenix.mod.ship.StoredBlock> blocks = ship.getShipBlocks();
        int count = blocks == null ? 0 : blocks.size();
        RoofCells cached = ROOF_CELL_CACHE.get(ship);
        // A change that keeps the block count the same keeps the cached cells.
        if (cached != null && cached.blockCount == count) return cached;
        RoofCells built = buildRoofCells(blocks, count);
        ROOF_CELL_CACHE.put(ship, built);
        return built;
    }

    /** Walk every stored block once (per change) into a per-column max-solid-Y map, packed as {x, roofY, z} triples. */
    private static RoofCells buildRoofCells(List<net.galbenix.mod.ship.StoredBlock> blocks, int count) {
        // A null or empty block list gives an empty cell array.
        if (count == 0) return new RoofCells(0, new int[0]);
        it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap topByColumn = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
        topByColumn.defaultReturnValue(Integer.MIN_VALUE);
        for (net.galbenix.mod.ship.StoredBlock b : blocks) {
            BlockState state = b.blockState();
            // Air and blocks that don't block motion never count as roof.
            if (state.isAir() || !state.blocksMotion()) continue;
            BlockPos rel = b.relativePos();
            long key = pack(rel.getX(), rel.getZ());
            if (rel.getY() > topByColumn.get(key)) topByColumn.put(key, rel.getY());
        }
        // Triples are written in the hash map's iteration order; only each triple's internal order
        // {x, y, z} matters.
        int[] cells = new int[topByColumn.size() * 3];
        int i = 0;
        for (it.unimi.dsi.fastutil.longs.Long2IntMap.Entry entry : topByColumn.long2IntEntrySet()) {
            long key = entry.getLongKey();
            cells[i++] = unpackX(key);
            cells[i++] = entry.getIntValue();
            cells[i++] = unpackZ(key);
        }
        return new RoofCells(count, cells);
    }

    /**
     * x fills the low 32 bits and z the high 32, so x = -1, z = 2 packs to 0x00000002FFFFFFFF;
     * unpackZ shifts with sign, so negative z round-trips.
     */
    private static long pack(int x, int z) { return (x & 0xFFFFFFFFL) | ((long) z << 32); }
    private static int unpackX(long key) { return (int) (key & 0xFFFFFFFFL); }
    private static int unpackZ(long key) { return (int) (key >> 32); }
}
