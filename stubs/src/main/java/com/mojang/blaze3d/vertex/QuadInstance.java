// Stand-in for Mojang's QuadInstance (com.mojang.blaze3d.vertex), written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

/** Per-vertex colour and light of one quad as it is emitted. */
public class QuadInstance {
    private final int[] colors = new int[4];
    private final int[] lights = new int[4];
    private int overlay;

    public QuadInstance() {
        Arrays.fill(colors, 0xFFFFFFFF);
    }

    public int color(int vertex) { return colors[vertex]; }

    public int light(int vertex) { return lights[vertex]; }

    public int overlay() { return overlay; }

    public void setColor(int vertex, int argb) { colors[vertex] = argb; }

    public void setLight(int vertex, int packed) { lights[vertex] = packed; }

    public void setOverlay(int packed) { overlay = packed; }

    /** Multiplies every vertex colour channel-wise by the given ARGB colour. */
    public void multiplyColor(int argb) {
        for (int i = 0; i < 4; i++) colors[i] = mul(colors[i], argb);
    }

    static int mul(int a, int b) {
        int r = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            r |= ((ca * cb + 127) / 255) << shift;
        }
        return r;
    }
}
