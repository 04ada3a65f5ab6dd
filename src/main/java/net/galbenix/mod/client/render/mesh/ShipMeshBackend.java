package net.galbenix.mod.client.render.mesh;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * GPU mesh backend covering the bake / submit / dispose lifecycle of a
 * {@link BakedHandle}.
 * <p>
 * {@link ShipMeshCache} stores {@link BakedHandle}s without unwrapping them and calls
 * {@link #dispose(BakedHandle)} when a handle is replaced or the cache is closed.
 */
public interface ShipMeshBackend {

    /**
     * Convert the supplied {@link BufferBuilder} into a retained GPU
     * mesh the caller can submit each frame.
     *
     * @param layer        the ship render layer this mesh represents, reported back by
     *                     {@link BakedHandle#layer()}.
     * @param vanillaLayer the vanilla {@link RenderType} used when the mesh is drawn.
     * @param source       the populated builder; it is built by this method.
     * @param allocator    the allocator backing {@code source}; closed by the backend.
     * @param quadCount    the number of quads in the mesh, reported back by
     *                     {@link BakedHandle#quadCount()}.
     * @return a {@link BakedHandle} ready for
     * {@link #submitForFrame(BakedHandle, ShipFrameContext)}, or {@code null} when
     * nothing could be baked.
     */
    BakedHandle bake(
            ShipRenderLayer layer,
            RenderType vanillaLayer,
            BufferBuilder source,
            ByteBufferBuilder allocator,
            int quadCount
    );

    /**
     * Draw the mesh behind {@code handle} using the carried {@link ShipFrameContext}.
     *
     * @param handle the cached mesh — typically retrieved via {@link ShipMeshCache#get(ShipRenderLayer)}.
     * @param ctx    per-frame inputs — see {@link ShipFrameContext}.
     */
    void submitForFrame(BakedHandle handle, ShipFrameContext ctx);

    /**
     * Release the GPU-side resources behind {@code handle}.
     *
     * @param handle the mesh to release.
     */
    void dispose(BakedHandle handle);
}
