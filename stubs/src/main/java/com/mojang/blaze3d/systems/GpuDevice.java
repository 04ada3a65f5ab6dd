// Stand-in for Mojang's GpuDevice (com.mojang.blaze3d.systems), written from the mod's callers.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;

/** The stand-in graphics device: buffers are plain handles, nothing reaches a GPU. */
public class GpuDevice {
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label == null ? "" : label.get(), usage, data == null ? 0 : data.remaining());
    }
}
