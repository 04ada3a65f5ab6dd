// Stand-in for Minecraft's BlockGetter (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Something blocks can be read from. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    default int getHeight() {
        return 384;
    }

    default int getMinY() {
        return -64;
    }

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }
}
