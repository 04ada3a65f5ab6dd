// Stand-in for Minecraft's DamageType (net.minecraft.world.damagesource), written from the mod's callers.
package net.minecraft.world.damagesource;

/** A kind of damage, named by its death-message id. */
public record DamageType(String msgId, float exhaustion) {
}
