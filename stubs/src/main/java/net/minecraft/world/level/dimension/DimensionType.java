// Stand-in for Minecraft's DimensionType (net.minecraft.world.level.dimension), written from the mod's callers.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The fixed traits of a dimension: coordinate scale against the overworld and whether it has a roof. */
public record DimensionType(double coordinateScale, boolean hasCeiling) {
    public static final DimensionType OVERWORLD = new DimensionType(1.0, false);
    public static final DimensionType NETHER = new DimensionType(8.0, true);
    public static final DimensionType END = new DimensionType(1.0, false);

    public static DimensionType forDimension(ResourceKey<Level> dimension) {
        if (Level.NETHER.equals(dimension)) return NETHER;
        if (Level.END.equals(dimension)) return END;
        return OVERWORLD;
    }

    /** How far one block of the first dimension carries in the second (overworld to nether: 1/8). */
    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale() / to.coordinateScale();
    }
}
