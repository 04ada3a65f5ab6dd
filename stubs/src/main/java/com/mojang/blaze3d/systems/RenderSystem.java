// Stand-in for Mojang's RenderSystem (com.mojang.blaze3d.systems), written from the mod's callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        // Each call returns a new holder here, where RenderSystem returns one shared holder per
        // topology.
        return new AutoStorageIndexBuffer(topology);
    }

    /** Index buffer of 0,1,2,... (or quad-split) indices, sized on request. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private IndexType type = IndexType.SHORT;

        AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int indexCount) {
            type = IndexType.least(indexCount);
            return new GpuBuffer("sequential " + topology, 64, indexCount * type.bytes);
        }

        public IndexType type() { return type; }
    }
}
