// Stand-in for Minecraft's LevelReader (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A readable level: blocks, light and which chunks are there. */
public interface LevelReader extends BlockAndLightGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    default boolean isLoaded(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
