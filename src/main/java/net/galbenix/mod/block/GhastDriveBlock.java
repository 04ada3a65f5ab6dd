package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.entity.GhastDriveBodyEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Blimp thruster fuelled with sugar. The fuel lives in the {@link GhastDriveBlockEntity}; a
 * {@link GhastDriveBodyEntity} is spawned 0.75 blocks out on the FACING side as its visible
 * ghast, tinted by the fuel level, and is discarded with the block.
 */
public class GhastDriveBlock extends BaseEntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<GhastDriveBlock> CODEC = simpleCodec(GhastDriveBlock::new);

    // Tint of an empty drive; each sugar level moves the colour a sixth of the way to TINT_FULL.
    private static final int TINT_EMPTY = 0xFF606060;

    public GhastDriveBlock(BlockBehaviour.Properties settings) {
        super(settings);
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * Body tint for a sugar level of 0..{@link GhastDriveBlockEntity#MAX_SUGAR}: each colour
     * channel runs in a straight line from a dull grey when empty to
     * {@link GhastDriveBodyEntity#TINT_FULL} when full. Levels outside the range are clamped.
     */
    public static int computeTint(int sugarLevel) {
        int level = Math.max(0, Math.min(GhastDriveBlockEntity.MAX_SUGAR, sugarLevel));
        int tint = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int empty = (TINT_EMPTY >> shift) & 0xFF;
            int full = (GhastDriveBodyEntity.TINT_FULL >> shift) & 0xFF;
            int channel = empty + (full - empty) * level / GhastDriveBlockEntity.MAX_SUGAR;
            tint |= channel << shift;
        }
        return tint;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        if (world instanceof ServerLevel sw) {
            spawnBodyIfMissing(sw, pos, state);
        }
    }

    /** Spawn the ghast body for the drive at {@code pos} if it's missing or no longer loaded. */
    public static void spawnBodyIfMissing(ServerLevel sw, BlockPos pos, BlockState state) {
        if (!(sw.getBlockEntity(pos) instanceof GhastDriveBlockEntity be)) return;
        UUID existing = be.getDisplayEntityUuid();
        // A stored UUID that no longer resolves to a loaded entity counts as missing.
        if (existing != null && sw.getEntity(existing) != null) return;

        Direction facing = state.getValue(FACING);
        GhastDriveBodyEntity body = new GhastDriveBodyEntity(MagicDriveMod.GHAST_DRIVE_BODY_ENTITY_TYPE, sw);
        // 0.75 blocks out from the block centre on the facing side, at the centre's height: the
        // spot the body's own tick keeps it at.
        body.snapTo(pos.getX() + 0.5 + facing.getStepX() * 0.75,
                pos.getY() + 0.5,
                pos.getZ() + 0.5 + facing.getStepZ() * 0.75,
                facing.toYRot(), 0f);
        body.setParentPos(pos);
        body.setTint(computeTint(be.getSugarLevel()));
        body.setSugar(be.getSugarLevel());
        sw.addFreshEntity(body);
        // Stored only after the entity is added, so a later call finds it and skips spawning.
        be.setDisplayEntityUuid(body.getUUID());
    }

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
        if (!(sw.getBlockEntity(pos) instanceof GhastDriveBlockEntity be)) return;
        UUID uuid = be.getDisplayEntityUuid();
        if (uuid != null) {
            Entity e = sw.getEntity(uuid);
            if (e != null) e.discard();
            be.setDisplayEntityUuid(null);
        }
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GhastDriveBlockEntity(pos, state);
    }
}
