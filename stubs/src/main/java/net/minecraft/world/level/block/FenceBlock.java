// Stand-in for Minecraft's FenceBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A fence post that joins the fences, gates and solid blocks beside it. */
public class FenceBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    }

    public boolean connectsTo(BlockState state, boolean neighborIsFullSquare, Direction direction) {
        Block b = state.getBlock();
        boolean gate = b instanceof FenceGateBlock
                && state.getValue(FenceGateBlock.FACING).getAxis() != direction.getAxis();
        // Any fence joins here, while Minecraft keeps wooden and non-wooden fences apart and
        // denies the solid-block join to excluded blocks such as leaves.
        return state.is(BlockTags.FENCES) || b instanceof FenceBlock || gate || neighborIsFullSquare;
    }

    private boolean connects(BlockGetter level, BlockPos pos, Direction dir) {
        BlockPos np = pos.relative(dir);
        BlockState ns = level.getBlockState(np);
        // Solid means non-air, occluding and motion-blocking here, rather than Minecraft's test
        // for a sturdy face toward the fence.
        boolean full = !ns.isAir() && ns.canOcclude() && ns.blocksMotion();
        return connectsTo(ns, full, dir.getOpposite());
    }

    private static BooleanProperty propertyFor(Direction dir) {
        switch (dir) {
            case NORTH: return NORTH;
            case EAST: return EAST;
            case SOUTH: return SOUTH;
            case WEST: return WEST;
            default: return null;
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockGetter level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // WATERLOGGED stays false, whereas Minecraft sets it from the fluid at the clicked
        // position.
        return defaultBlockState()
                .setValue(NORTH, connects(level, pos, Direction.NORTH))
                .setValue(EAST, connects(level, pos, Direction.EAST))
                .setValue(SOUTH, connects(level, pos, Direction.SOUTH))
                .setValue(WEST, connects(level, pos, Direction.WEST));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        BooleanProperty p = propertyFor(direction);
        if (p == null) return state;
        boolean full = !neighborState.isAir() && neighborState.canOcclude() && neighborState.blocksMotion();
        return state.setValue(p, connectsTo(neighborState, full, direction.getOpposite()));
    }
}
