// Stand-in for Minecraft's OverlayTexture (net.minecraft.client.renderer.texture), written from the mod's callers.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** Packed overlay coordinates (u = 0, v = 10): no hurt flash, no white-out. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
