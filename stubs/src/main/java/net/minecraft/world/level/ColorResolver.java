// Stand-in for Minecraft's ColorResolver (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

/** Picks a tint colour from a biome and a position. */
@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
