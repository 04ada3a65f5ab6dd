// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer.rendertype), written from the mod's callers.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.MeshData;
import net.minecraft.resources.Identifier;

/** A named render setup (pipeline + texture). Drawing goes to the stand-in device and does nothing. */
public class RenderType {
    private final String name;
    private final Identifier texture;

    public RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    public String name() { return name; }

    /** Sets the render state up for a draw; the returned pass draws nothing. */
    public Prepared prepare() {
        return new Prepared(this);
    }

    /** Draws a built mesh with this setup; the stand-in device draws nothing. */
    public void draw(MeshData meshData) {
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }

    public static final class Prepared {
        private final RenderType type;
        private int draws;

        Prepared(RenderType type) { this.type = type; }

        public RenderType type() { return type; }

        public void drawFromBuffer(GpuBuffer vertices, GpuBuffer indices, IndexType indexType,
                                   int baseVertex, int firstIndex, int indexCount) {
            draws++;
        }
    }
}
