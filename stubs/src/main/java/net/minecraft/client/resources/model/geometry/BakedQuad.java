// Stand-in for Minecraft's BakedQuad (net.minecraft.client.resources.model.geometry), written from the mod's callers.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

/**
 * One baked quad: four corner positions (x,y,z each), four UV pairs, the face it culls against
 * (null = never culled) and its material (layer and tint index, -1 = untinted).
 */
public record BakedQuad(float[] positions, float[] uvs, Direction direction, MaterialInfo materialInfo) {
    public record MaterialInfo(ChunkSectionLayer layer, int tintIndex) {}
}
