/*
 * Records vertices written through the class_4588 builder calls into parallel growable arrays,
 * then replays them into another consumer under a pose entry. Each method_22912 call first commits
 * the previously staged vertex and then resets the staged attributes to defaults, so the attribute
 * setters only overwrite the current vertex. The last vertex stays staged until finish runs, so
 * finish must come before isEmpty, vertexCount or replay can see it.
 */
package net.galbenix.mod.client.render.mesh;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/**
 * A class_4588 that records vertices so they can be replayed later. class_4588
 * only accepts vertices in a fixed position/color/texture/overlay/light/normal
 * order, so we stage a vertex and commit it on the next vertex() call (or finish()).
 */
@Environment(EnvType.CLIENT)
public final class HullAoMesh implements class_4588 {

    // Initial capacity only; grow() doubles it when full.
    private float[] pos = new float[256 * 3];
    /**
     * These are parallel arrays indexed by vertex number: pos and normal hold three floats per
     * vertex, uv holds two, and the rest hold one, so color.length is the vertex capacity.
     */
    private int[] color = new int[256];
    private float[] uv = new float[256 * 2];
    private int[] overlay = new int[256];
    private int[] light = new int[256];
    private float[] normal = new float[256 * 3];
    private int count = 0;

    /**
     * True from a method_22912 call until commit writes that vertex into the arrays.
     */
    private boolean staging = false;
    private float sx, sy, sz, su, sv, snx, sny, snz;
    private int scolor = -1;
    private int soverlay = class_4608.field_21444;
    private int slight = 0;

    public boolean isEmpty() {
        return count == 0;
    }

    public int vertexCount() {
        return count;
    }

    private void commit() {
        if (!staging) {
            return;
        }
        // grow doubles capacity, for example from 256 to 512 vertices, so a single grow is enough
        // to fit the one vertex being added.
        if (count >= color.length) {
            grow();
        }
        int p = count * 3;
        int u = count * 2;
        pos[p] = sx; pos[p + 1] = sy; pos[p + 2] = sz;
        color[count] = scolor;
        uv[u] = su; uv[u + 1] = sv;
        overlay[count] = soverlay;
        light[count] = slight;
        normal[p] = snx; normal[p + 1] = sny; normal[p + 2] = snz;
        count++;
        staging = false;
    }

    private void grow() {
        int n = color.length * 2;
        pos = Arrays.copyOf(pos, n * 3);
        color = Arrays.copyOf(color, n);
        uv = Arrays.copyOf(uv, n * 2);
        overlay = Arrays.copyOf(overlay, n);
        light = Arrays.copyOf(light, n);
        normal = Arrays.copyOf(normal, n * 3);
    }

    /** Commits the last staged vertex. Call once after the builder has finished. */
    public void finish() {
        commit();
    }

    /**
     * Committing before overwriting the staged fields is what stores the previous vertex. Any
     * attribute the caller skips gets the defaults set here: color -1, zero UV and light, and
     * normal (0, 0, 1).
     */
    public class_4588 method_22912(float x, float y, float z) {
        commit();
        this.staging = true;
        this.sx = x; this.sy = y; this.sz = z;
        this.scolor = -1;
        this.su = 0f; this.sv = 0f;
        this.soverlay = class_4608.field_21444;
        this.slight = 0;
        this.snx = 0f; this.sny = 0f; this.snz = 1f;
        return this;
    }

    @Override
    public class_4588 method_1336(int r, int g, int b, int a) {
        // Packs ARGB with alpha in the top byte, so r=255, g=0, b=0, a=128 gives 0x80FF0000.
        this.scolor = a << 24 | r << 16 | g << 8 | b;
        return this;
    }

    @Override
    public class_4588 method_39415(int argb) {
        this.scolor = argb;
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        this.su = u;
        this.sv = v;
        return this;
    }

    public class_4588 method_60796(int u, int v) {
        // Packs the two overlay coordinates into one int.
        this.soverlay = (u & 0xFFFF) | (v << 16);
        return this;
    }

    /**
     * u keeps the low 16 bits and v is shifted into the high half, so u=240 and v=15 pack to
     * 0x000F00F0.
     */
    public class_4588 method_22921(int u, int v) {
        this.slight = (u & 0xFFFF) | (v << 16);
        return this;
    }

    public class_4588 method_22914(float x, float y, float z) {
        this.snx = x;
        this.sny = y;
        this.snz = z;
        return this;
    }

    @Override
    public class_4588 method_75298(float width) {
        // There is no array for line width, so the value is dropped and only chaining is
        // preserved.
        return this;
    }

    /** Emits the recorded vertices into {@code vc} under the given pose. */
    public void replay(class_4588 vc, class_4587.class_4665 entry) {
        // Only committed vertices are emitted, so a vertex still staged is skipped unless finish
        // ran first.
        for (int i = 0; i < count; i++) {
            int p = i * 3;
            int u = i * 2;
            // The stored ARGB int is split back into separate r, g, b and a bytes to match the
            // four-int color call.
            int c = color[i];
            // Position and normal are passed together with the pose entry so the target consumer
            // transforms them, while the packed overlay and light ints are forwarded exactly as
            // recorded.
            vc.method_56824(entry, pos[p], pos[p + 1], pos[p + 2])
                    .method_1336((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, (c >>> 24) & 0xFF)
                    .method_22913(uv[u], uv[u + 1])
                    .method_22922(overlay[i])
                    .method_60803(light[i])
                    .method_60831(entry, normal[p], normal[p + 1], normal[p + 2]);
        }
    }
}
