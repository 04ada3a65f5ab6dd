// Stand-in for Mojang's ByteBufferBuilder (com.mojang.blaze3d.vertex), written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** A growable byte buffer; the stand-in keeps it on the heap. */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(Math.max(16, capacity));
    }

    public ByteBuffer buffer() { return buffer; }

    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        closed = true;
    }
}
