package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible block placed in the world cell in line with a hull ladder while the ship is
 * stationary, so players can climb up to it. It has no outline and no collision; climbing comes
 * from the block being in the {@code minecraft:climbable} tag.
 *
 * <p>It is deliberately not a {@link ShipBarrierBlock}: the ship tells the two apart.
 */
public class ShipLadderBarrierBlock extends Block {
    public static final MapCodec<ShipLadderBarrierBlock> CODEC = simpleCodec(ShipLadderBarrierBlock::new);

    public ShipLadderBarrierBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // Nothing to stand on: the player climbs through the cell as on a ladder.
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
