// Stand-in for Minecraft's LevelLightEngine (net.minecraft.world.level.lighting), written from the mod's callers.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** Light updates: the stand-in level works light out on demand, so a check has nothing to do. */
public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {
    }
}
