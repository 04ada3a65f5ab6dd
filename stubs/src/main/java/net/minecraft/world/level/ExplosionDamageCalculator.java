// Stand-in for Minecraft's ExplosionDamageCalculator (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

/** Decides what an explosion may break; the stand-in's explosions use the blocks' blast resistance. */
public class ExplosionDamageCalculator {
}
