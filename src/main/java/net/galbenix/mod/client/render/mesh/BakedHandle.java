package net.galbenix.mod.client.render.mesh;

/**
 * Opaque handle returned by {@link ShipMeshBackend#bake}. The concrete
 * implementation owns the GPU buffers that hold one ship layer's baked
 * mesh; they are released through {@link ShipMeshBackend#dispose(BakedHandle)}.
 * <p>
 * <b>Empty-layer contract.</b> {@link Blaze3dMeshBackend26_2#bake} returns
 * {@code null} instead of a handle when the source {@link
 * com.mojang.blaze3d.vertex.BufferBuilder} produced no mesh or the GPU
 * upload failed.
 */
public interface BakedHandle {
    /** Ship layer this handle represents. */
    ShipRenderLayer layer();

    /**
     * Number of quads baked into this layer, as passed to
     * {@link ShipMeshBackend#bake}.
     */
    int quadCount();
}
