// Stand-in for Minecraft's Structure (net.minecraft.world.level.levelgen.structure), written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

/** A kind of generated structure (registered in the structure registry under its id). */
public class Structure {
}
