// Stand-in for Minecraft's BlockTintSource (net.minecraft.client.color.block), written from the mod's callers.
package net.minecraft.client.color.block;

import java.util.Set;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Gives the tint colour (RGB, alpha ignored) of one tint index of a block. */
@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);

    /** The tint as placed in a world; by default the same as {@link #color(BlockState)}. */
    default int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return color(state);
    }

    /** Properties the colour depends on; tint caches key on them. */
    default Set<Property<?>> relevantProperties() {
        return Set.of();
    }
}
