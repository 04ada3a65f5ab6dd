// Stand-in for Minecraft's Biome (net.minecraft.world.level.biome), written from the mod's callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome, known here by its base temperature. */
public class Biome {
    public static final Biome PLAINS = new Biome(0.8f);

    private final float temperature;

    public Biome(float temperature) {
        this.temperature = temperature;
    }

    /** Cold enough for snow and ice: temperature below 0.15, falling with height above sea level. */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        float t = temperature;
        if (pos.getY() > seaLevel + 17) t -= (pos.getY() - seaLevel - 17) * 0.00125f;
        return t < 0.15f;
    }
}
