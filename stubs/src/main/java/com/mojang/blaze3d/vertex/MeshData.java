// Stand-in for Mojang's MeshData (com.mojang.blaze3d.vertex), written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;

/** A built mesh: vertex bytes, optional index bytes and how to draw them. */
public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final ByteBuffer indexBuffer;
    private final DrawState drawState;
    private boolean closed;

    public MeshData(ByteBuffer vertexBuffer, ByteBuffer indexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }

    public ByteBuffer indexBuffer() { return indexBuffer; }

    public DrawState drawState() { return drawState; }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }

    public record DrawState(int vertexCount, int indexCount, IndexType indexType, PrimitiveTopology primitiveTopology) {}
}
