package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Ship's compass stand. The block is drawn from its model; the needle is drawn by the block
 * entity's renderer and turns with the ship's heading.
 */
public class BinnacleBlock extends BaseEntityBlock {
    public static final MapCodec<BinnacleBlock> CODEC = simpleCodec(BinnacleBlock::new);

    public BinnacleBlock(BlockBehaviour.Properties settings) {
        super(settings);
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
        return new BinnacleBlockEntity(pos, state);
    }
}
