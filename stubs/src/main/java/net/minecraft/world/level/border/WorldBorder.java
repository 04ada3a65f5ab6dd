// Stand-in for Minecraft's WorldBorder (net.minecraft.world.level.border), written from the mod's callers.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The square border around the world centre (the game's default size). */
public class WorldBorder {
    private static final double HALF_SIZE = 2.9999984E7;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > -HALF_SIZE && pos.getX() < HALF_SIZE && pos.getZ() + 1 > -HALF_SIZE && pos.getZ() < HALF_SIZE;
    }

    /** The block at (x, y, z), moved inside the border if it lies outside. */
    public BlockPos clampToBounds(double x, double y, double z) {
        double cx = Math.max(-HALF_SIZE, Math.min(HALF_SIZE - 1.0, x));
        double cz = Math.max(-HALF_SIZE, Math.min(HALF_SIZE - 1.0, z));
        return BlockPos.containing(cx, y, cz);
    }
}
