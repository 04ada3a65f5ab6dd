// Stand-in for Minecraft's Shapes (net.minecraft.world.phys.shapes), written from the mod's callers.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x0 > x1 || y0 > y1 || z0 > z1) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x0, y0, z0, x1, y1, z1);
    }

    public static VoxelShape create(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x1 - x0 < 1.0E-7 || y1 - y0 < 1.0E-7 || z1 - z0 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public static VoxelShape create(AABB box) { return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) boxes.addAll(s.toAabbs());
        // Keeps every box as given, overlaps and duplicates included, so toAabbs() can give more
        // boxes than after Minecraft's or, which joins the shapes into one voxel shape.
        return new VoxelShape(boxes);
    }
}
