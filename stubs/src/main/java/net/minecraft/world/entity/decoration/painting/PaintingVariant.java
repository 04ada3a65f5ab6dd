// Stand-in for Minecraft's PaintingVariant (net.minecraft.world.entity.decoration.painting), written from the mod's callers.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.resources.Identifier;

/** A painting motif: its size in blocks and its texture id. */
public record PaintingVariant(int width, int height, Identifier assetId) {
}
