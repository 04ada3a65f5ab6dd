package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.galbenix.mod.MagicDriveMod;

import org.jetbrains.annotations.Nullable;

/**
 * Cannon that fires along its FACING. Its gunpowder and cannonball sit in the
 * {@link CannonBlockEntity}; LOADED shows whether both are in. Using the block opens the loading
 * menu, and a rising redstone signal fires it after a short fuse.
 */
public class CannonBlock extends BaseEntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LOADED = BooleanProperty.create("loaded");
    public static final MapCodec<CannonBlock> CODEC = simpleCodec(CannonBlock::new);

    // Ticks between the redstone edge and the shot, as a dispenser waits.
    private static final int REDSTONE_FUSE_TICKS = 4;

    public CannonBlock(BlockBehaviour.Properties settings) {
        super(settings);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(LOADED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LOADED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The muzzle points the way the placer looks.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // As in MagicDriveBlock: mirroring becomes the rotation that maps FACING to its mirror
        // image, so only FACING changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * Sets LOADED on the cannon at {@code pos}. On a ship the block entity's position is
     * ship-local while its level is the real one, so nothing is written unless the block at
     * {@code pos} really is a cannon, and only when LOADED changes.
     */
    static void updateLoadedState(Level level, BlockPos pos, BlockState state, boolean loaded) {
        BlockState current = level.getBlockState(pos);
        if (!(current.getBlock() instanceof CannonBlock)) return;
        if (current.getValue(LOADED) == loaded) return;
        level.setBlock(pos, current.setValue(LOADED, loaded), Block.UPDATE_ALL);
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
        return new CannonBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // The fuse countdown and the outpost turret run on the server only.
        if (world.isClientSide()) return null;
        return createTickerHelper(type, MagicDriveMod.CANNON_BLOCK_ENTITY,
                (tickWorld, tickPos, tickState, cannon) -> cannon.tick());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (!world.isClientSide() && world.getBlockEntity(pos) instanceof CannonBlockEntity cannon) {
            player.openMenu(cannon);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level world, BlockPos pos, Block neighborBlock,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        if (!(world.getBlockEntity(pos) instanceof CannonBlockEntity cannon)) return;
        boolean powered = world.hasNeighborSignal(pos);
        // Only the rising edge fires; a signal that stays on does not fire again.
        if (powered && !cannon.wasPowered()) {
            cannon.scheduleFire(REDSTONE_FUSE_TICKS);
        }
        cannon.setPowered(powered);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel world, BlockPos pos, boolean moved) {
        // The block entity, being a Container, spills its gunpowder and cannonball as it is
        // removed; here only the neighbours are told, as for any container block.
        Containers.updateNeighboursAfterDestroy(state, world, pos);
    }
}
