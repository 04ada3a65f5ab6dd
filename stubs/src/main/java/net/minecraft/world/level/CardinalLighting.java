// Stand-in for Minecraft's CardinalLighting (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

/** How strongly each face direction is shaded in a dimension. */
public enum CardinalLighting {
    DEFAULT, NETHER
}
