// Stand-in for Minecraft's Level (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A level kept in maps: block states (air where nothing is stored), block entities and entities.
 * Block changes run the hooks the blocks override (shape updates of the neighbours, neighbour
 * changes, placement, removal, block entity creation).
 */
public abstract class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private static final int MAX_UPDATE_DEPTH = 512;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final DimensionType dimensionType;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockState> lightEmitters = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    protected final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    protected long gameTime;
    protected boolean raining;
    protected boolean thundering;
    private int updateDepth;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.dimensionType = DimensionType.forDimension(dimension);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /**
     * Always null here; Minecraft's gives the running server on the server side.
     */
    public MinecraftServer getServer() {
        return null;
    }

    /**
     * Built only from the built-in registries; Minecraft's also holds the server's data-driven
     * registries.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    /**
     * Fixed here; Minecraft takes it from the dimension's generator.
     */
    public int getSeaLevel() {
        return 63;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY()
                && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        boolean blockChanged = old.getBlock() != state.getBlock();

        if (blockChanged) {
            BlockEntity oldBe = blockEntities.get(pos);
            if (oldBe != null) {
                if (!clientSide) oldBe.preRemoveSideEffects(pos, old);
                removeBlockEntity(pos);
            }
        }
        // Cave and void air are not stored, so they read back as plain air; Minecraft keeps the
        // exact state.
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (state.getLightEmission() > 0) lightEmitters.put(pos, state);
        else lightEmitters.remove(pos);

        if (blockChanged && this instanceof ServerLevel sl && ((flags & Block.UPDATE_NEIGHBORS) != 0 || moved)) {
            old.affectNeighborsAfterRemoval(sl, pos, moved);
        }
        if (!clientSide) state.onPlace(this, pos, old, moved);

        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || blockChanged) {
                BlockEntity made = eb.newBlockEntity(pos, state);
                if (made != null) setBlockEntity(made);
            } else {
                be.setBlockState(state);
            }
        }

        if (getBlockState(pos) != state) return true;
        // Comparators and other analog-output neighbours get no separate update here, unlike
        // Minecraft.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && updateDepth < MAX_UPDATE_DEPTH) {
            updateDepth++;
            try {
                int neighborFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                for (Direction d : Direction.values()) {
                    BlockPos np = pos.relative(d);
                    BlockState ns = getBlockState(np);
                    if (ns.isAir()) continue;
                    BlockState updated = ns.updateShape(this, this, np, d.getOpposite(), pos, state, random);
                    if (updated == ns) continue;
                    if (updated.isAir()) {
                        destroyBlock(np, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null);
                    } else {
                        setBlock(np, updated, neighborFlags);
                    }
                }
            } finally {
                updateDepth--;
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        // Any fluid becomes the default source block, so a flowing level is lost; Minecraft builds
        // the block from the fluid state itself.
        BlockState fluidBlock = fluid.isEmpty() ? Blocks.AIR.defaultBlockState()
                : fluid.is(net.minecraft.world.level.material.Fluids.LAVA) || fluid.is(net.minecraft.world.level.material.Fluids.FLOWING_LAVA)
                ? Blocks.LAVA.defaultBlockState() : Blocks.WATER.defaultBlockState();
        return setBlock(pos, fluidBlock, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Breaks the block; with dropBlock its drops are spawned as item entities. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof ServerLevel sl) {
            for (ItemStack stack : state.getDrops(new LootParams.Builder(sl).withBlockEntity(getBlockEntity(pos)))) {
                Block.popResource(this, pos, stack);
            }
        }
        // Only the waterlogged property leaves fluid behind here; Minecraft leaves whatever block
        // the current fluid state makes.
        boolean waterlogged = state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED);
        BlockState after = waterlogged ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        return setBlock(pos, after, Block.UPDATE_ALL);
    }

    /** Tells the six neighbours of pos that the block there changed. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        updateNeighborsAt(pos, changed, null);
    }

    public void updateNeighborsAt(BlockPos pos, Block changed, Orientation orientation) {
        if (updateDepth >= MAX_UPDATE_DEPTH) return;
        updateDepth++;
        try {
            // Neighbours follow Direction.values() order; Minecraft updates west, east, down, up,
            // north, south, which can change redstone results.
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState ns = getBlockState(np);
                if (!ns.isAir()) ns.handleNeighborChanged(this, np, changed, orientation, false);
            }
        } finally {
            updateDepth--;
        }
    }

    /**
     * Does nothing here; Minecraft tells clients or the renderer about the change.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The redstone power a block at pos sends toward the given direction. */
    public int getSignal(BlockPos pos, Direction direction) {
        // No power through solid blocks is added; Minecraft also counts direct signals into a
        // conductor at pos.
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) return true;
        }
        return false;
    }

    /** One above the highest block of the column that counts for the height map type. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockPos p = new BlockPos(x, y, z);
            if (blocks.containsKey(p) && type.isOpaque(getBlockState(p))) return y + 1;
        }
        return getMinY();
    }

    /** True when no block collision shape overlaps the box (entities are not counted). */
    public boolean noCollision(Entity entity, AABB box) {
        // Only cells the box overlaps are checked, so a fence's 1.5-high shape from the cell below
        // is missed; Minecraft also looks one cell beyond, at entity collisions and at the world
        // border.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        net.minecraft.world.phys.shapes.CollisionContext ctx = entity == null
                ? net.minecraft.world.phys.shapes.CollisionContext.empty()
                : net.minecraft.world.phys.shapes.CollisionContext.of(entity);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = blocks.get(p);
                    if (s == null) continue;
                    for (AABB b : s.getCollisionShape(this, p, ctx).move(x, y, z).toAabbs()) {
                        if (b.intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Plains everywhere here; Minecraft reads the chunk's stored biome.
        return Holder.direct(Biome.PLAINS);
    }

    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id);
    }

    // ---- block entities ----

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be != null && !be.isRemoved() ? be : null;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Runs the ticker each block entity's block gives (as the level tick does). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // ---- chunks ----

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
            onChunkLoaded(chunk);
        }
        return chunk;
    }

    protected void onChunkLoaded(LevelChunk chunk) {
    }

    /** Every chunk counts as present: the stand-in level has no unloaded parts. */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    // ---- light ----

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** Sky light is full unless a block that stops motion is above; block light is the strongest emitter within reach. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Minecraft zeroes sky light for every dimension without sky light, the End included,
            // not just for dimensions with a ceiling.
            if (dimensionType.hasCeiling()) return 0;
            int top = getMaxY();
            for (int y = pos.getY() + 1; y <= top; y++) {
                BlockPos p = new BlockPos(pos.getX(), y, pos.getZ());
                if (blocks.containsKey(p) && getBlockState(p).canOcclude()) return 0;
            }
            return 15;
        }
        int best = 0;
        // Block light passes through walls here; Minecraft floods it around opaque blocks.
        for (Map.Entry<BlockPos, BlockState> e : lightEmitters.entrySet()) {
            best = Math.max(best, lightFrom(e.getKey(), e.getValue(), pos));
        }
        return best;
    }

    /** Light a block at p gives at pos: its emission less one per block of (taxicab) distance. */
    private static int lightFrom(BlockPos p, BlockState s, BlockPos pos) {
        int emit = s.getLightEmission();
        if (emit <= 0) return 0;
        int dist = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
        return Math.max(0, emit - dist);
    }

    // ---- ray casts ----

    /** Walks the cells the ray passes through and stops at the first block shape or picked fluid it hits. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length < 1.0E-7) {
            return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
        }
        // Sampling every 0.05 blocks can skip a cell the ray only clips at a corner; Minecraft's
        // traversal visits every crossed cell.
        int steps = (int) Math.ceil(length / 0.05) + 1;
        BlockPos visited = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(delta.scale(Math.min(1.0, (double) i / steps)));
            BlockPos cell = BlockPos.containing(p);
            if (cell.equals(visited)) continue;
            visited = cell;
            BlockState state = getBlockState(cell);
            BlockHitResult hit = hitIn(ctx, cell, ctx.getBlockShape(state, this, cell), from, to);
            FluidState fluid = state.getFluidState();
            if (ctx.canPick(fluid)) {
                // Picked fluids count as full cubes here; Minecraft uses the fluid's own shape,
                // lower when the fluid is not full.
                BlockHitResult fhit = hitIn(ctx, cell, net.minecraft.world.phys.shapes.Shapes.block(), from, to);
                if (fhit != null && (hit == null || fhit.getLocation().distanceToSqr(from) < hit.getLocation().distanceToSqr(from))) {
                    hit = fhit;
                }
            }
            if (hit != null) return hit;
        }
        return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
    }

    private static BlockHitResult hitIn(ClipContext ctx, BlockPos cell, VoxelShape shape, Vec3 from, Vec3 to) {
        if (shape == null || shape.isEmpty()) return null;
        Vec3 best = null;
        AABB bestBox = null;
        // A ray that starts in a box hits it a thousandth of the way along.
        Vec3 firstStep = from.add(to.subtract(from).scale(0.001));
        for (AABB box : shape.move(cell.getX(), cell.getY(), cell.getZ()).toAabbs()) {
            java.util.Optional<Vec3> at = box.contains(firstStep) ? java.util.Optional.of(firstStep) : box.clip(from, to);
            if (at.isPresent() && (best == null || at.get().distanceToSqr(from) < best.distanceToSqr(from))) {
                best = at.get();
                bestBox = box;
            }
        }
        if (best == null) return null;
        boolean inside = bestBox.contains(from);
        return new BlockHitResult(best, faceOf(bestBox, best, to.subtract(from)), cell, inside);
    }

    private static Direction faceOf(AABB box, Vec3 at, Vec3 dir) {
        double e = 1.0E-6;
        if (Math.abs(at.x - box.minX) < e && dir.x > 0) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < e && dir.x < 0) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < e && dir.y > 0) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < e && dir.y < 0) return Direction.UP;
        if (Math.abs(at.z - box.minZ) < e && dir.z > 0) return Direction.NORTH;
        if (Math.abs(at.z - box.maxZ) < e && dir.z < 0) return Direction.SOUTH;
        return Direction.getNearest(-dir.x, -dir.y, -dir.z);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        // Only the numeric id is checked; Minecraft refuses a repeated UUID, while here the UUID
        // map entry is replaced.
        if (entitiesById.containsKey(entity.getId())) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        onEntityAdded(entity);
        return true;
    }

    protected void onEntityAdded(Entity entity) {
    }

    protected void onEntityRemoved(Entity entity) {
    }

    /** Drops the entity from this level's maps without marking it removed (it is moving to another level). */
    public void removeEntityForTransfer(Entity entity) {
        if (entitiesById.get(entity.getId()) == entity) entitiesById.remove(entity.getId());
        if (entitiesByUuid.get(entity.getUUID()) == entity) entitiesByUuid.remove(entity.getUUID());
    }

    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e != null && !e.isRemoved() ? e : null;
    }

    public Entity getEntity(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e != null && !e.isRemoved() ? e : null;
    }

    /** Every entity still in the level, in the order they were added. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e == except || e.isRemoved()) continue;
            if (e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e.isRemoved() || !type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** Ticks every entity not riding (riders are ticked through rideTick), dropping removed ones. */
    protected void tickEntities() {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.isRemoved()) continue;
            // Riders tick in add order here; Minecraft ticks each rider right after its vehicle.
            if (e.getVehicle() != null) e.rideTick();
            else e.tick();
        }
        List<Entity> gone = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (e.isRemoved()) gone.add(e);
        for (Entity e : gone) {
            entitiesById.remove(e.getId());
            if (entitiesByUuid.get(e.getUUID()) == e) entitiesByUuid.remove(e.getUUID());
            onEntityRemoved(e);
        }
    }

    // ---- effects (nothing is drawn or heard here) ----

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
                          float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category,
                          float volume, float pitch) {
    }

    public void playSound(Entity source, Entity at, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
                            double z, double dx, double dy, double dz) {
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}
