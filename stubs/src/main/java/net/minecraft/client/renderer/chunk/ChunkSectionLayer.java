// Stand-in for Minecraft's ChunkSectionLayer (net.minecraft.client.renderer.chunk), written from the mod's callers.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
