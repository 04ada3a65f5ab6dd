// Stand-in for Minecraft's LiquidBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Water or lava: level 0 is a source, higher levels are flowing. */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    protected final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
        registerDefaultState(defaultBlockState().setValue(LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        if (state.getValue(LEVEL) == 0) return fluid.defaultFluidState();
        // Each level above 0 gives the flowing fluid's default state; Minecraft instead gives a
        // state whose amount follows the level and that falls from level 8 up.
        Fluid flowing = fluid == Fluids.WATER ? Fluids.FLOWING_WATER : fluid == Fluids.LAVA ? Fluids.FLOWING_LAVA : fluid;
        return flowing.defaultFluidState();
    }
}
