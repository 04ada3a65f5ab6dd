package net.galbenix.mod.client.render.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

/**
 * A CPU-resident capture of one ship layer's quads. {@link ShipAoBakeSpike} tesselates
 * hull cells through {@link net.minecraft.client.renderer.block.ModelBlockRenderer}
 * into this object, and {@link #replay} re-emits the recorded vertices into another
 * {@link VertexConsumer}.
 *
 * <p>This consumer records the setter sequence of each vertex
 * ({@code addVertex}, then colour, uv, overlay, light and normal) into interleaved
 * arrays (8 floats + 3 ints per vertex). A vertex is committed when the next
 * {@code addVertex} or {@link #finish()} is called.
 */
public final class BakedSolidMesh implements VertexConsumer {

    private static final int FLOATS_PER_VERTEX = 8; // x,y,z,u,v,nx,ny,nz
    private static final int INTS_PER_VERTEX = 3;   // color,overlay,light

    /**
     * Room for 256 vertices to start; each array doubles when full, e.g. the 257th vertex grows
     * floats from 2048 to 4096 entries.
     */
    private float[] floats = new float[256 * FLOATS_PER_VERTEX];
    private int[] ints = new int[256 * INTS_PER_VERTEX];
    private int vertexCount;

    /**
     * These flags are per mesh, not per vertex. Once any vertex sets an attribute, replay emits it
     * for every vertex. A vertex that skipped it carries the previous pending value, or 0 if none
     * was ever set.
     */
    private boolean hasColor, hasUv, hasOverlay, hasLight, hasNormal;

    // pending attributes of the open vertex, committed by flush()
    private float cx, cy, cz, cu, cv, cnx, cny, cnz;
    private int ccolor, coverlay, clight;
    private boolean open;

    public int vertexCount() {
        return vertexCount;
    }

    public boolean isEmpty() {
        return vertexCount == 0;
    }

    public VertexConsumer addVertex(float x, float y, float z) {
        // Commits the previous vertex first, so setters apply to the vertex opened by the latest
        // addVertex. Setters called before any addVertex only prefill the first vertex.
        flush();
        cx = x;
        cy = y;
        cz = z;
        open = true;
        return this;
    }

    public VertexConsumer setColor(int r, int g, int b, int a) {
        // Packs as ARGB, e.g. (r=255, g=128, b=0, a=255) gives 0xFFFF8000.
        ccolor = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
        hasColor = true;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        ccolor = argb;
        hasColor = true;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        cu = u;
        cv = v;
        hasUv = true;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        // u goes in the low 16 bits and v in the high 16, matching the unpacking in replay; e.g.
        // u=10, v=5 gives 0x0005000A.
        coverlay = (v & 0xFFFF) << 16 | (u & 0xFFFF);
        hasOverlay = true;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        clight = (v & 0xFFFF) << 16 | (u & 0xFFFF);
        hasLight = true;
        return this;
    }

    public VertexConsumer setNormal(float x, float y, float z) {
        cnx = x;
        cny = y;
        cnz = z;
        hasNormal = true;
        return this;
    }

    /** Line width is irrelevant for terrain quads; accepted as a no-op. */
    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }

    private void flush() {
        if (!open) {
            return;
        }
        int fb = vertexCount * FLOATS_PER_VERTEX;
        int ib = vertexCount * INTS_PER_VERTEX;
        // Each flush adds exactly one vertex, so a single doubling always makes room.
        if (fb + FLOATS_PER_VERTEX > floats.length) {
            floats = Arrays.copyOf(floats, floats.length * 2);
        }
        if (ib + INTS_PER_VERTEX > ints.length) {
            ints = Arrays.copyOf(ints, ints.length * 2);
        }
        floats[fb] = cx;
        floats[fb + 1] = cy;
        floats[fb + 2] = cz;
        floats[fb + 3] = cu;
        floats[fb + 4] = cv;
        floats[fb + 5] = cnx;
        floats[fb + 6] = cny;
        floats[fb + 7] = cnz;
        ints[ib] = ccolor;
        ints[ib + 1] = coverlay;
        ints[ib + 2] = clight;
        vertexCount++;
        open = false;
    }

    /** Commits the trailing open vertex; call once all quads are emitted. */
    public void finish() {
        flush();
    }

    /**
     * Re-emit the captured vertices into {@code out}, transforming positions and
     * normals by {@code pose}. Attribute kinds that no vertex ever set are not emitted.
     */
    public void replay(VertexConsumer out, PoseStack.Pose pose) {
        for (int v = 0; v < vertexCount; v++) {
            int fb = v * FLOATS_PER_VERTEX;
            int ib = v * INTS_PER_VERTEX;
            // Positions are stored untransformed; the pose is applied only here, so one capture
            // can be replayed under any pose.
            out.addVertex(pose, floats[fb], floats[fb + 1], floats[fb + 2]);
            if (hasColor) {
                out.setColor(ints[ib]);
            }
            if (hasUv) {
                out.setUv(floats[fb + 3], floats[fb + 4]);
            }
            if (hasOverlay) {
                // The unsigned shift and mask recover the two 16-bit halves packed by setUv1.
                out.setUv1(ints[ib + 1] & 0xFFFF, (ints[ib + 1] >>> 16) & 0xFFFF);
            }
            if (hasLight) {
                out.setUv2(ints[ib + 2] & 0xFFFF, (ints[ib + 2] >>> 16) & 0xFFFF);
            }
            if (hasNormal) {
                out.setNormal(pose, floats[fb + 5], floats[fb + 6], floats[fb + 7]);
            }
        }
    }

}
