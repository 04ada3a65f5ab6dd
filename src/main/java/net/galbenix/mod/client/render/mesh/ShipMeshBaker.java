package net.galbenix.mod.client.render.mesh;

import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.client.render.ShipBlockRenderView;

/**
 * Bridge between the {@link ShipMeshCache} and the
 * backend's {@link Blaze3dMeshBackend26_2#bake(ShipRenderLayer, net.minecraft.client.renderer.rendertype.RenderType,
 * com.mojang.blaze3d.vertex.BufferBuilder, com.mojang.blaze3d.vertex.ByteBufferBuilder, int)}
 * call shape.
 * <p>
 * BAKE is disabled, so the body only logs at debug level.
 */
public final class ShipMeshBaker {

    /**
     * Static-only bridge with no instances.
     */
    private ShipMeshBaker() {}

    /**
     * Baking no-op (see class javadoc); logs a debug message and returns.
     */
    public static void bake(ShipBlockRenderView view,
                            ShipMeshCache cache,
                            Blaze3dMeshBackend26_2 backend) {
        // All three arguments are ignored and the cache is left unchanged, so this path never
        // stores any handle.
        MagicDriveMod.LOGGER.debug(
                "ShipMeshBaker.bake: 26.1 bake path is a no-op (BAKE disabled).");
    }
}
