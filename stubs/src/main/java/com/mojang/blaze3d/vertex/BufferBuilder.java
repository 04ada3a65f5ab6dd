// Stand-in for Mojang's BufferBuilder (com.mojang.blaze3d.vertex), written from the mod's callers.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

/** GPU-side mesh builder. Nothing in the stand-in writes into it, so it builds no mesh. */
public class BufferBuilder {
    private final ByteBufferBuilder allocator;
    private final PrimitiveTopology topology;

    public BufferBuilder(ByteBufferBuilder allocator, PrimitiveTopology topology) {
        this.allocator = allocator;
        this.topology = topology;
    }

    /** The built mesh, or null when no vertex was written. */
    public MeshData build() {
        return null;
    }
}
