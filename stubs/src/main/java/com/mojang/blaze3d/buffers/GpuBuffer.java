// Stand-in for Mojang's GpuBuffer (com.mojang.blaze3d.buffers), written from the mod's callers.
package com.mojang.blaze3d.buffers;

/** A GPU buffer handle; the stand-in device keeps only its label, usage and size. */
public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final int size;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.size = size;
    }

    public int size() { return size; }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
