// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state), written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    /** Written as text, e.g. "minecraft:oak_stairs[facing=north,half=top]". */
    public static final Codec<BlockState> CODEC = Codec.STRING.comapFlatMap(BlockState::parse, BlockState::asString);

    /** Every block state ever made, by its global id (what Block.getId / stateById use). */
    private static final List<BlockState> BY_ID = new java.util.ArrayList<>();

    private final int globalId;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
        synchronized (BY_ID) {
            // Ids follow the order in which states are constructed. The game numbers states as
            // blocks are registered, in registry order.
            this.globalId = BY_ID.size();
            BY_ID.add(this);
        }
    }

    /** This state's global id. */
    public int globalId() {
        return globalId;
    }

    /** The state with the given global id, or null. */
    public static BlockState byGlobalId(int id) {
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
        }
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return Blocks.isInTag(tag, owner);
    }

    public boolean is(Holder<Block> holder) {
        return holder.value() == owner;
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.canBeReplaced(this, context);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean blocksMotion() {
        return !isAir() && !owner.properties().liquid && owner.properties().hasCollision();
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude();
    }

    public boolean isSolidRender() {
        // The game works this out from the block's occlusion shape being a full cube. Here any
        // occluding non-air state counts.
        return canOcclude() && !isAir();
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        BlockBehaviour.StatePredicate p = owner.properties().isRedstoneConductor;
        if (p != null) return p.test(this, level, pos);
        // Without a predicate this falls back to an approximation. The game's default predicate
        // tests whether the collision shape is a full block.
        return isSolidRender() && blocksMotion();
    }

    public boolean emissiveRendering() {
        // The predicate gets a null level and position here. The game's emissiveRendering takes
        // both and passes them on.
        return owner.properties().emissiveRendering.test(this, null, null);
    }

    public boolean ignitedByLava() {
        return owner.properties().ignitedByLava;
    }

    public SoundType getSoundType() {
        return owner.properties().soundType;
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public long getSeed(BlockPos pos) {
        long h = pos.getX() * 3129871L ^ pos.getZ() * 116129781L ^ pos.getY();
        return h * h * 42317861L + h * 11L >> 16;
    }

    /** An empty-hand use of the block (the player's click as the game hands it over). */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                  BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean moved) {
        owner.neighborChanged(this, level, pos, neighborBlock, orientation, moved);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) {
        owner.onPlace(this, level, pos, oldState, moved);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moved) {
        owner.affectNeighborsAfterRemoval(this, level, pos, moved);
    }

    /** A player using this block with an empty hand (or with an item the block lets through), as the game calls it. */
    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public List<ItemStack> getDrops(LootParams.Builder builder) {
        return owner.getDrops(this, builder);
    }

    private static String asString(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String s = state.toString();
        int bracket = s.indexOf('[');
        return id + (bracket >= 0 ? s.substring(bracket) : "");
    }

    /** Reads the text form back; unknown properties or values are left at the default. */
    private static DataResult<BlockState> parse(String text) {
        String name = text;
        String props = "";
        int bracket = text.indexOf('[');
        if (bracket >= 0) {
            name = text.substring(0, bracket);
            props = text.substring(bracket + 1, text.endsWith("]") ? text.length() - 1 : text.length());
        }
        Identifier id = Identifier.tryParse(name);
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            String n = name;
            return DataResult.error(() -> "Unknown block " + n);
        }
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (!props.isEmpty()) {
            for (String pair : props.split(",")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                state = withValue(state, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return DataResult.success(state);
    }

    /** Sets a property given by name and value text; unknown ones leave the state as it is. */
    private static BlockState withValue(BlockState state, String propertyName, String valueText) {
        Property<?> p = state.getBlock().getStateDefinition().getProperty(propertyName);
        if (p == null) return state;
        return setParsed(state, p, valueText);
    }

    private static <T extends Comparable<T>> BlockState setParsed(BlockState state, Property<T> p, String text) {
        Optional<T> v = p.getValue(text);
        return v.isPresent() ? state.setValue(p, v.get()) : state;
    }
}
