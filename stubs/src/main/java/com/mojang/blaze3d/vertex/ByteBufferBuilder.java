// Stand-in for Mojang's ByteBufferBuilder (com.mojang.blaze3d.vertex), written from the mod's callers.
package com.mojang.blaze3d.vertex;

/** Native memory behind a BufferBuilder; the stand-in only tracks whether it was freed. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        closed = true;
    }
}
