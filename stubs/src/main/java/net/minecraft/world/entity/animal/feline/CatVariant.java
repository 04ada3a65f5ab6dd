// Stand-in for Minecraft's CatVariant (net.minecraft.world.entity.animal.feline), written from the mod's callers.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.resources.Identifier;

/** A cat coat: its texture id. */
public record CatVariant(Identifier assetId) {
}
