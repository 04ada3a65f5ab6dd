// Stand-in for Minecraft's BlockAndLightGetter (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Blocks plus their light levels. */
public interface BlockAndLightGetter extends BlockGetter {
    LevelLightEngine getLightEngine();

    int getBrightness(LightLayer layer, BlockPos pos);
}
