package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Render-only block for the water a ship carries. It is never placed in the world: the ship
 * renderer draws each stored water cell with this block's model.
 */
public class SailingWaterBlock extends Block {
    public static final MapCodec<SailingWaterBlock> CODEC = simpleCodec(SailingWaterBlock::new);

    public SailingWaterBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
