// Stand-in for Minecraft's ModelFeatureRenderer (net.minecraft.client.renderer.feature), written from the mod's callers.
package net.minecraft.client.renderer.feature;

/** Holder of the block-breaking overlay type passed to block-entity extraction. */
public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {}

    /** Cracks drawn over a block being mined: the breaking stage (0-9). */
    public record CrumblingOverlay(int progress) {}
}
