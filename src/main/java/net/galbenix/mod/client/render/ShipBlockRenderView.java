package net.galbenix.mod.client.render;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.TrappedChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.block.FlagBlock;
import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.ship.StoredBlock;

import org.jetbrains.annotations.Nullable;

/**
 * A frozen-block view of a ship for client rendering.
 * All blocks are stored in local ship coordinates. Light is computed by a
 * mini flood-fill simulation over the block shape; fluid state is returned
 * directly from the ship block. Block entities are extracted at
 * construction time.
 */
public class ShipBlockRenderView implements BlockAndTintGetter {

    /**
     * Render data for one outer-hull block: the state to render, its model
     * parts, the dominant render type, the highest tint index and the packed
     * lightmap.
     */
    public record CachedRender(BlockState renderedState, List<BlockStateModelPart> parts,
                               RenderType movingLayer, int maxTintIndex, int lightmap) {}

    /**
     * Keys are relative positions. If the input has duplicate positions, the last entry wins.
     */
    private final Map<BlockPos, BlockState> blockMap;
    private final BlockAndTintGetter realWorld;
    private BlockPos entityWorldPos;

    /** Sky light per relative position (range 0-15). */
    private final Map<BlockPos, Integer> skyLightGrid;
    /** Block light per relative position (range 0-15). */
    private final Map<BlockPos, Integer> blockLightGrid;

    /** Relative Y of the plane seeded with ambient lava light. */
    private final int ambientLavaRelYMax;
    /** Whether ambient lava light is seeded at {@link #ambientLavaRelYMax}. */
    private final boolean hasAmbientLava;

    /** Block entities extracted at construction. */
    private final Map<BlockPos, BlockEntity> blockEntityMap;

    /**
     * Relative positions of non-air blocks with at least one face-adjacent
     * neighbor that is not an opaque full cube.
     */
    private final Set<BlockPos> outerHull;

    /** Pre-built render data for outer-hull blocks, keyed by relative position. */
    private final Map<BlockPos, CachedRender> renderCache;

    public ShipBlockRenderView(List<StoredBlock> blocks,
                               BlockAndTintGetter realWorld,
                               BlockPos entityWorldPos) {
        // With no ambient lava and no client world, no block entities are built.
        this(blocks, realWorld, entityWorldPos, false, 0, null);
    }

    public ShipBlockRenderView(List<StoredBlock> blocks,
                               BlockAndTintGetter realWorld,
                               BlockPos entityWorldPos,
                               boolean hasAmbientLava,
                               int ambientLavaRelYMax,
                               @Nullable Level clientWorld) {
        this.realWorld = realWorld;
        this.entityWorldPos = entityWorldPos;
        this.hasAmbientLava = hasAmbientLava;
        this.ambientLavaRelYMax = ambientLavaRelYMax;

        this.blockMap = new HashMap<>();
        for (StoredBlock block : blocks) {
            blockMap.put(block.relativePos(), block.blockState());
        }

        // The order matters. The light grids and the hull read blockMap through isOpaqueAt, and
        // the block grid reads the lava fields set above. The render cache needs the hull and both
        // grids, because it samples light through getBrightness.
        this.skyLightGrid = computeSkyLightGrid(blocks);
        this.blockLightGrid = computeBlockLightGrid(blocks);
        this.blockEntityMap = buildBlockEntityMap(blocks, clientWorld);
        this.outerHull = computeOuterHull();
        this.renderCache = computeRenderCache();
    }

    /**
     * Collects every non-air block that has at least one face-adjacent
     * neighbor not reading as an opaque full cube (positions missing from
     * {@link #blockMap} count as not opaque).
     */
    private Set<BlockPos> computeOuterHull() {
        Set<BlockPos> result = new HashSet<>();
        for (Map.Entry<BlockPos, BlockState> entry : blockMap.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();
            // Air is never part of the hull. A neighbour missing from the map, or one without
            // solid render, counts as open.
            if (state.isAir()) continue;
            for (Direction d : Direction.values()) {
                if (!isOpaqueAt(pos.relative(d))) {
                    result.add(pos);
                    break;
                }
            }
        }
        return result;
    }

    /** Returns whether {@code relPos} is on the ship's outer hull. */
    public boolean isOuterHull(BlockPos relPos) { return outerHull.contains(relPos); }

    /** Returns the outer-hull set. See {@link #isOuterHull(BlockPos)}. */
    public Set<BlockPos> getOuterHull() { return outerHull; }

    /**
     * Builds render data for each outer-hull block, skipping air, sails and
     * synthetic block-entity blocks. Slots whose model can't be resolved or
     * has no parts are left out.
     */
    private Map<BlockPos, CachedRender> computeRenderCache() {
        Map<BlockPos, CachedRender> cache = new HashMap<>();
        Minecraft mc = Minecraft.getInstance();
        // Without a client instance the cache stays empty, and getRenderCache returns null for
        // every slot.
        if (mc == null) return cache;
        for (BlockPos pos : outerHull) {
            BlockState state = blockMap.get(pos);
            if (state == null || state.isAir()) continue;
            if (isCachedRenderExcluded(state)) continue;
            // Water and lava render as the mod's sailing fluid blocks.
            BlockState renderedState = state;
            if (state.is(Blocks.WATER)) {
                renderedState = MagicDriveMod.SAILING_WATER_BLOCK.defaultBlockState();
            } else if (state.is(Blocks.LAVA)) {
                renderedState = MagicDriveMod.SAILING_LAVA_BLOCK.defaultBlockState();
            }
            List<BlockStateModelPart> parts;
            RenderType movingLayer;
            int maxTintIndex;
            // Any failure drops only this slot, so getRenderCache returns null for it.
            try {
                BlockStateModel model = ShipSubmitTarget.resolveModel(renderedState);
                if (model == null) continue;
                parts = ShipSubmitTarget.collectParts(model, pos);
                if (parts.isEmpty()) continue;
                movingLayer = ShipSubmitTarget.dominantMovingType(parts);
                maxTintIndex = ShipSubmitTarget.maxTintIndex(parts);
            } catch (Throwable ignored) {
                // Skip slots whose model data can't be built.
                continue;
            }
            // Light is sampled once, from the stored state rather than renderedState. Hull
            // positions always fall inside both grids, so this never reaches the world fallback,
            // and later position changes don't alter it.
            int lightmap = getLightCoords(this, pos);
            cache.put(pos, new CachedRender(renderedState, parts, movingLayer, maxTintIndex, lightmap));
        }
        return cache;
    }

    /**
     * Returns the packed lightmap for {@code pos} in {@code view}: full bright
     * for emissive blocks, otherwise sky light plus block light raised to at
     * least the block's own emission.
     */
    public static int getLightCoords(BlockAndLightGetter view, BlockPos pos) {
        BlockState state = view.getBlockState(pos);
        // 0xF000F0 packs block light 15 and sky light 15.
        if (state.emissiveRendering()) return 0xF000F0;
        int sky = view.getBrightness(LightLayer.SKY, pos);
        // Emission sets a floor on block light. For example, a grid value of 4 with emission 7
        // gives 7.
        int block = Math.max(view.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission());
        return LightCoordsUtil.pack(block, sky);
    }

    /**
     * Whether the block is drawn through its block entity rather than the
     * cached model parts: flags, chests, ender chests, trapped chests,
     * banners, decorated pots and shulker boxes.
     */
    static boolean isSyntheticBlockEntityBlock(BlockState state) {
        Block b = state.getBlock();
        if (b instanceof FlagBlock) return true;
        if (b instanceof ChestBlock || b instanceof EnderChestBlock || b instanceof TrappedChestBlock) return true;
        if (state.is(BlockTags.BANNERS)) return true;
        if (b instanceof DecoratedPotBlock || b instanceof ShulkerBoxBlock) return true;
        return false;
    }

    /** Blocks left out of the render cache: sails and synthetic block-entity blocks. */
    private static boolean isCachedRenderExcluded(BlockState state) {
        return state.getBlock() instanceof SailBlock
                || isSyntheticBlockEntityBlock(state);
    }

    /**
     * Returns the cached render data for the hull slot at {@code relPos},
     * or {@code null} if none was built.
     */
    @Nullable
    public CachedRender getRenderCache(BlockPos relPos) {
        return renderCache.get(relPos);
    }

    /**
     * Builds a map of relative position → block entity by loading each
     * block entity from the block's stored NBT.
     */
    private Map<BlockPos, BlockEntity> buildBlockEntityMap(List<StoredBlock> blocks, @Nullable Level clientWorld) {
        Map<BlockPos, BlockEntity> map = new HashMap<>();
        // Without a client world the map stays empty, and getBlockEntity returns null everywhere.
        if (clientWorld == null) return map;
        RegistryAccess registryLookup = clientWorld.registryAccess();
        for (StoredBlock sb : blocks) {
            CompoundTag nbt = sb.blockEntityNbt();
            if (nbt == null) continue;

            // The block entity keeps the relative position, while its level is the client world.
            BlockEntity be = BlockEntity.loadStatic(sb.relativePos(), sb.blockState(), nbt, registryLookup);
            if (be == null) continue;

            be.setBlockState(sb.blockState());
            be.setLevel(clientWorld);
            map.put(sb.relativePos(), be);
        }
        return map;
    }

    /**
     * Flood-fill sky light from the exterior of the ship bounding box inward.
     * Light enters open column tops (above the highest occluding block in each XZ column)
     * and propagates through non-opaque cells, losing 1 level per step. Opaque cells
     * receive light but don't pass it on.
     */
    private Map<BlockPos, Integer> computeSkyLightGrid(List<StoredBlock> blocks) {
        // Highest occluder Y per column (XZ) — everything above it is open to sky
        Map<Long, Integer> columnTopY = new HashMap<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (StoredBlock block : blocks) {
            BlockPos p = block.relativePos();
            if (p.getX() < minX) minX = p.getX();
            if (p.getY() < minY) minY = p.getY();
            if (p.getZ() < minZ) minZ = p.getZ();
            if (p.getX() > maxX) maxX = p.getX();
            if (p.getY() > maxY) maxY = p.getY();
            if (p.getZ() > maxZ) maxZ = p.getZ();

            // Only occluding blocks set a column top, so a non-occluding block leaves the cells
            // below it open to sky.
            if (block.blockState().canOcclude()) {
                long key = columnKey(p.getX(), p.getZ());
                columnTopY.merge(key, p.getY(), Math::max);
            }
        }

        // An empty ship gives an empty grid, so every sky lookup falls back to the real world.
        if (blocks.isEmpty()) return new HashMap<>();

        // Expand bounds by 1 so the flood fill starts from air outside the ship
        int rMinX = minX - 1, rMinY = minY - 1, rMinZ = minZ - 1;
        int rMaxX = maxX + 1, rMaxY = maxY + 1, rMaxZ = maxZ + 1;

        Map<BlockPos, Integer> grid = new HashMap<>();
        Deque<BlockPos> queue = new ArrayDeque<>();

        // Seed the expanded bounding box
        for (int x = rMinX; x <= rMaxX; x++) {
            for (int y = rMinY; y <= rMaxY; y++) {
                for (int z = rMinZ; z <= rMaxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (isOpaqueAt(pos)) {
                        grid.put(pos, 0);
                    } else {
                        Integer topY = columnTopY.get(columnKey(x, z));
                        if (topY != null && y <= topY) {
                            grid.put(pos, 0);
                        } else {
                            grid.put(pos, 15);
                            queue.add(pos);
                        }
                    }
                }
            }
        }

        // Propagate inward from all sky-lit open cells
        propagate(grid, queue);

        return grid;
    }

    /**
     * Flood-fill block light from emissive blocks through the ship.
     * Emissive blocks are seeded at their emission level. Light propagates outward
     * losing 1 level per step through non-opaque cells; opaque cells receive light
     * but don't pass it on.
     */
    private Map<BlockPos, Integer> computeBlockLightGrid(List<StoredBlock> blocks) {
        if (blocks.isEmpty()) return new HashMap<>();

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (StoredBlock block : blocks) {
            BlockPos p = block.relativePos();
            if (p.getX() < minX) minX = p.getX();
            if (p.getY() < minY) minY = p.getY();
            if (p.getZ() < minZ) minZ = p.getZ();
            if (p.getX() > maxX) maxX = p.getX();
            if (p.getY() > maxY) maxY = p.getY();
            if (p.getZ() > maxZ) maxZ = p.getZ();
        }

        // Padding sized to the brightest emitter in the snapshot (at least 1).
        int maxLum = 0;
        for (StoredBlock b : blocks) {
            int l = b.blockState().getLightEmission();
            if (l > maxLum) maxLum = l;
        }
        // Light falls by 1 per step, so it reaches 0 at a distance equal to the emission. Padding
        // by the brightest emission therefore keeps every lit cell inside the grid. Emission 14
        // lights cells up to 13 blocks out, and the pad is 14.
        int pad = Math.max(1, maxLum);
        int rMinX = minX - pad, rMinY = minY - pad, rMinZ = minZ - pad;
        int rMaxX = maxX + pad, rMaxY = maxY + pad, rMaxZ = maxZ + pad;

        Map<BlockPos, Integer> grid = new HashMap<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        for (int x = rMinX; x <= rMaxX; x++)
            for (int y = rMinY; y <= rMaxY; y++)
                for (int z = rMinZ; z <= rMaxZ; z++)
                    grid.put(new BlockPos(x, y, z), 0);

        for (StoredBlock block : blocks) {
            int lum = block.blockState().getLightEmission();
            if (lum <= 0) continue;
            BlockPos p = block.relativePos();
            // Emitters are queued whatever their opacity, so an opaque emitter still spreads light
            // to its neighbours.
            grid.put(p, lum);
            queue.add(p);
        }

        // Seed ambient lava light across the plane at ambientLavaRelYMax,
        // skipping cells occupied by ship blocks.
        int AMBIENT_LAVA_SEED_LIGHT = 13;
        // Seeding happens only if the plane lies inside the padded box. Any stored position,
        // stored air included, is skipped, and a cell already at 13 or more keeps its level.
        if (hasAmbientLava && ambientLavaRelYMax >= rMinY && ambientLavaRelYMax <= rMaxY) {
            int y = ambientLavaRelYMax;
            for (int x = rMinX; x <= rMaxX; x++) {
                for (int z = rMinZ; z <= rMaxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (blockMap.containsKey(pos)) continue;
                    int cur = grid.getOrDefault(pos, 0);
                    if (cur < AMBIENT_LAVA_SEED_LIGHT) {
                        grid.put(pos, AMBIENT_LAVA_SEED_LIGHT);
                        queue.add(pos);
                    }
                }
            }
        }

        propagate(grid, queue);

        return grid;
    }

    /**
     * This is a breadth-first spread over cells already in the grid; the grid never grows. An open
     * neighbour gets level - 1, and an opaque one gets the same level without being queued. For
     * example, from 10, an open neighbour gets 9 and an opaque one gets 10.
     */
    private void propagate(Map<BlockPos, Integer> grid, Deque<BlockPos> queue) {
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            int level = grid.getOrDefault(pos, 0);
            // A cell may be queued more than once. It spreads its current value, and a cell at 0
            // spreads nothing.
            if (level <= 0) continue;

            for (Direction dir : Direction.values()) {
                BlockPos next = pos.relative(dir);
                Integer existing = grid.get(next);
                if (existing == null) continue; // outside the map

                // Opaque cells receive the incoming level but don't pass light on.
                boolean nextOpaque = isOpaqueAt(next);
                int nextLevel = nextOpaque ? level : level - 1;
                // Levels only ever rise, and a cell is requeued only on a strict rise, so the loop
                // ends.
                if (nextLevel <= 0 || nextLevel <= existing) continue;

                grid.put(next, nextLevel);
                if (!nextOpaque) queue.add(next);
            }
        }
    }

    /**
     * Returns true if the cell is a full block that occludes light (solid, not transparent).
     */
    public boolean isOpaqueFullCubeAt(BlockPos pos) {
        return isOpaqueAt(pos);
    }

    private boolean isOpaqueAt(BlockPos pos) {
        BlockState state = blockMap.get(pos);
        if (state == null) return false;
        // A position missing from the map is never opaque.
        return state.isSolidRender();
    }

    private static long columnKey(int x, int z) {
        // x goes in the high 32 bits and z in the low 32. The mask stops a negative z from
        // sign-extending over x, so x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blockMap.get(pos);
        // Positions are relative. Anything not stored reads as air.
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        BlockState state = blockMap.get(pos);
        if (state != null) {
            return state.getFluidState();
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntityMap.get(pos);
    }

    /** Returns the full set of extracted block entities. */
    public Map<BlockPos, BlockEntity> getBlockEntityMap() {
        return blockEntityMap;
    }

    public int getHeight() {
        // These are fixed values, not read from realWorld. With getMinY they span y from -64 to
        // 319.
        return 384;
    }

    public int getMinY() {
        return -64;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return realWorld.getLightEngine();
    }

    @Override
    public int getBrightness(LightLayer type, BlockPos pos) {
        Map<BlockPos, Integer> grid = (type == LightLayer.SKY) ? skyLightGrid : blockLightGrid;
        Integer cached = grid.get(pos);
        // A stored 0 is returned as is. Only positions outside a grid's box fall back to the
        // world.
        if (cached != null) return cached;

        // Fall back to the real world for positions outside the grid
        int worldX = entityWorldPos.getX() + pos.getX();
        int worldY = entityWorldPos.getY() + pos.getY();
        int worldZ = entityWorldPos.getZ() + pos.getZ();
        return realWorld.getBrightness(type, new BlockPos(worldX, worldY, worldZ));
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
        // The pos argument is ignored. Every block takes its tint at the entity's position, so the
        // whole ship shares one tint.
        return realWorld.getBlockTint(entityWorldPos, colorResolver);
    }

    /** Updates the entity's current world position (for tint and light lookups). */
    public void setEntityWorldPos(BlockPos pos) {
        // This affects only world-light fallbacks and tints. The grids and cached lightmaps are
        // not rebuilt.
        this.entityWorldPos = pos;
    }

    /** Returns the entity's current world position. */
    public BlockPos getEntityWorldPos() {
        return entityWorldPos;
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return realWorld.cardinalLighting();
    }
}
