// Stand-in for Minecraft's LightCoordsUtil (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

/** Packs block light (low 16 bits) and sky light (high 16 bits), each 0..15 stored shifted by 4. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    public static int block(int packed) { return (packed >>> 4) & 0xF; }

    public static int sky(int packed) { return (packed >>> 20) & 0xF; }
}
