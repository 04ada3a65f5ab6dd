// Stand-in for Minecraft's BlockQuadOutput (net.minecraft.client.renderer.block), written from the mod's callers.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;
import net.minecraft.client.resources.model.geometry.BakedQuad;

/** Receives each quad the block tesselator emits, with the three floats given to tesselateBlock. */
@FunctionalInterface
public interface BlockQuadOutput {
    void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
}
