// Stand-in for Minecraft's BoundingBox (net.minecraft.world.level.levelgen.structure), written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

/** An inclusive box of block coordinates. */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public int getXSpan() {
        return maxX - minX + 1;
    }

    public int getYSpan() {
        return maxY - minY + 1;
    }

    public int getZSpan() {
        return maxZ - minZ + 1;
    }

    public BlockPos getCenter() {
        return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
    }

    public boolean isInside(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }
}
