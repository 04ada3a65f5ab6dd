package net.galbenix.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Render-only block for the lava a ship carries. It is never placed in the world: the ship
 * renderer draws each stored lava cell with this block's model.
 */
public class SailingLavaBlock extends Block {
    public static final MapCodec<SailingLavaBlock> CODEC = simpleCodec(SailingLavaBlock::new);

    public SailingLavaBlock(BlockBehaviour.Properties settings) {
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
