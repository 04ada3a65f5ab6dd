// Stand-in for Minecraft's WorldBorder (net.minecraft.world.level.border), written from the mod's callers.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around a centre; positions inside are within bounds. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getMinX() {
        return centerX - size / 2.0;
    }

    public double getMaxX() {
        return centerX + size / 2.0;
    }

    public double getMinZ() {
        return centerZ - size / 2.0;
    }

    public double getMaxZ() {
        return centerZ + size / 2.0;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }

    /** The block at (x, y, z), moved inside the border if it lies outside. */
    public BlockPos clampToBounds(double x, double y, double z) {
        double cx = Math.max(getMinX(), Math.min(getMaxX() - 1.0, x));
        double cz = Math.max(getMinZ(), Math.min(getMaxZ() - 1.0, z));
        return BlockPos.containing(cx, y, cz);
    }
}
