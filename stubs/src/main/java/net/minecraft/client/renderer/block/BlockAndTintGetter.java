// Stand-in for Minecraft's BlockAndTintGetter (net.minecraft.client.renderer.block), written from the mod's callers.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;

/** A block-and-light view that also gives biome tints and the face shading of its dimension. */
public interface BlockAndTintGetter extends BlockAndLightGetter {
    int getBlockTint(BlockPos pos, ColorResolver resolver);

    CardinalLighting cardinalLighting();
}
