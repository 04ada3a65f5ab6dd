package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.entity.FlagBodyEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Posable heraldic flag placed on top of a fence. Color and pattern layers
 * come from the placing item stack and are kept in the block entity; the
 * block itself renders {@link RenderShape#INVISIBLE}.
 *
 * <p>The BlockEntity is the source of truth for color, patterns, and yaw.
 * The {@link FlagBodyEntity} entity is a visual body spawned by the
 * server; the BE pushes its yaw to the body whenever the flag is rotated.</p>
 */
public class FlagBlock extends BaseEntityBlock {
    public static final MapCodec<FlagBlock> CODEC = simpleCodec(FlagBlock::new);

    // Thin pole hitbox plus a larger head.
    private static final VoxelShape OUTLINE = Shapes.or(
        Block.box(7, 0, 7, 9, 16, 9),
        Block.box(2, 8, 2, 14, 16, 14)
    );

    public FlagBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends FlagBlock> codec() {
        return CODEC;
    }

    // ---- Placement rules: flagpole must sit on a fence ----

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        if (!ctx.getLevel().getBlockState(pos.below()).is(BlockTags.FENCES)) {
            // A null state cancels placement when the block below is not in the fences tag.
            return null;
        }
        return defaultBlockState();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        return world.getBlockState(pos.below()).is(BlockTags.FENCES);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader world, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction dir, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        if (dir == Direction.DOWN && !neighborState.is(BlockTags.FENCES)) {
            // Turning into air removes the flag as soon as the fence beneath it is replaced.
            // Changes from other directions fall through to the default.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, world, ticks, pos, dir, neighborPos, neighborState, random);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter view, BlockPos pos, CollisionContext ctx) {
        return OUTLINE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter view, BlockPos pos, CollisionContext ctx) {
        // Entities pass through the flag. OUTLINE only serves targeting and the selection box.
        return Shapes.empty();
    }

    // ---- Block entity lifecycle ----

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // The block entity data and the body entity live on the server only. On the client this
        // returns before anything is read from the stack.
        if (!(world instanceof ServerLevel sw)) return;
        BlockEntity be = sw.getBlockEntity(pos);
        if (!(be instanceof FlagBlockEntity flag)) return;

        DyeColor color = stack.get(DataComponents.BASE_COLOR);
        if (color == null) color = DyeColor.WHITE;
        BannerPatternLayers patterns = stack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        float placerYaw = placer != null ? placer.getYRot() : 0f;
        // Turn the flag to face back toward the placer.
        float yaw = Mth.wrapDegrees(placerYaw + 180f);

        flag.initFromStack(color, patterns, yaw);
        // initFromStack must run first: the new body copies its color and yaw from the block
        // entity.
        spawnBodyIfMissing(sw, pos);
    }

    /** Spawn the visual body for this pos if it's missing or no longer loaded. */
    public static void spawnBodyIfMissing(ServerLevel sw, BlockPos pos) {
        if (!(sw.getBlockState(pos).getBlock() instanceof FlagBlock)) return;
        if (!(sw.getBlockEntity(pos) instanceof FlagBlockEntity be)) return;
        UUID existing = be.getDisplayEntityUuid();
        // A stored UUID that no longer resolves to a loaded entity counts as missing, and a fresh
        // body replaces it.
        if (existing != null && sw.getEntity(existing) != null) return;

        FlagBodyEntity body = new FlagBodyEntity(MagicDriveMod.FLAG_BODY_ENTITY_TYPE, sw);
        // The body sits centred on the block in x and z, at the block's base height. Its own
        // rotation stays zero because the flag yaw is carried by setYawDegrees.
        body.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        body.setParentPos(pos);
        body.setColor(be.getBaseColor());
        body.setYawDegrees(be.getYawDegrees());
        sw.addFreshEntity(body);
        // The UUID is stored only after the entity is added, so a later call finds it and skips
        // spawning.
        be.setDisplayEntityUuid(body.getUUID());
    }

    // ---- Removal: discard body entity ----

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        discardBodyIfPresent(world, pos);
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel world, BlockPos pos, boolean moved) {
        // Also covers removals that don't go through a player breaking the block.
        if (!world.getBlockState(pos).is(this)) {
            discardBodyIfPresent(world, pos);
        }
        super.affectNeighborsAfterRemoval(state, world, pos, moved);
    }

    private static void discardBodyIfPresent(Level world, BlockPos pos) {
        if (!(world instanceof ServerLevel sw)) return;
        if (!(sw.getBlockEntity(pos) instanceof FlagBlockEntity be)) return;
        UUID uuid = be.getDisplayEntityUuid();
        if (uuid != null) {
            Entity e = sw.getEntity(uuid);
            if (e != null) e.discard();
            // The UUID is cleared even when the entity was not loaded, so the block entity never
            // points at a discarded body.
            be.setDisplayEntityUuid(null);
        }
    }

    // ---- Pick-block: copy color + patterns to the flag item ----

    @Override
    protected ItemStack getCloneItemStack(LevelReader world, BlockPos pos, BlockState state, boolean includeData) {
        ItemStack stack = new ItemStack(MagicDriveMod.FLAG_ITEM);
        // Without includeData the pick result is a plain flag item with no color or patterns.
        if (includeData && world.getBlockEntity(pos) instanceof FlagBlockEntity flag) {
            stack.set(DataComponents.BASE_COLOR, flag.getBaseColor());
            stack.set(DataComponents.BANNER_PATTERNS, flag.getPatterns());
        }
        return stack;
    }

    // ---- Block entity factory ----

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlagBlockEntity(pos, state);
    }

    /** INVISIBLE so the default block model isn't rendered. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** Recover the dye color of a banner-ish item stack. */
    public static DyeColor bannerColor(ItemStack bannerStack) {
        // A BannerItem's own color takes precedence over any BASE_COLOR component. With neither,
        // the result is white.
        if (bannerStack.getItem() instanceof BannerItem bi) return bi.getColor();
        DyeColor c = bannerStack.get(DataComponents.BASE_COLOR);
        return c != null ? c : DyeColor.WHITE;
    }
}
