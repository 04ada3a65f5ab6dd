package net.galbenix.mod.client.render.mesh;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.jetbrains.annotations.Nullable;

/**
 * Concrete {@link BakedHandle} for {@link Blaze3dMeshBackend26_2}. Owns a GPU
 * {@link GpuBuffer} for vertices and an optional {@link GpuBuffer} for
 * indices (absent when the baked mesh had no index buffer; the sequential
 * index buffer is used at draw time instead). For {@link Blaze3dMeshBackend1_21_11}
 * it owns the built {@link MeshData} and its allocator instead.
 * <p>
 * The {@link #vanillaLayer()} accessor is what
 * {@link Blaze3dMeshBackend26_2#submitForFrame} uses to prepare the draw.
 * <p>
 * Lifecycle: once {@link #closeBuffer()} is called, the GPU buffers (or the
 * built mesh and its allocator) are released and the handle is no longer drawn.
 */
final class BakedHandleImpl implements BakedHandle {

    private final ShipRenderLayer layer;
    private final RenderType vanillaLayer;
    private final GpuBuffer vertexBuffer;
    /** Nullable — null when the baked mesh had no index buffer. */
    @Nullable
    private final GpuBuffer indexBuffer;
    private final IndexType indexType;
    private final PrimitiveTopology topology;
    /**
     * Draw count for drawFromBuffer; when there is no index buffer it also sizes the sequential
     * buffer requested at draw time.
     */
    private final int indexCount;
    private final int quadCount;
    /** The built mesh of a 1.21.11 handle; null for GPU-buffer handles. */
    @Nullable
    private MeshData builtBuffer;
    /** The allocator behind {@link #builtBuffer}, released with it. */
    @Nullable
    private ByteBufferBuilder allocator;

    /**
     * Only closeBuffer sets this, and nothing resets it, so a closed handle cannot be reopened.
     */
    private boolean closed = false;

    /**
     * The handle takes the buffers as given and releases them only through closeBuffer; callers
     * should not close them separately.
     */
    BakedHandleImpl(ShipRenderLayer layer,
            RenderType vanillaLayer,
            GpuBuffer vertexBuffer,
            @Nullable GpuBuffer indexBuffer,
            IndexType indexType,
            PrimitiveTopology topology,
            int indexCount,
            int quadCount) {
        this.layer = layer;
        this.vanillaLayer = vanillaLayer;
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.indexType = indexType;
        this.topology = topology;
        this.indexCount = indexCount;
        this.quadCount = quadCount;
    }

    /**
     * The 1.21.11 backend's handle: it takes the built mesh and its allocator, which only
     * closeBuffer releases, and no GPU buffers.
     */
    BakedHandleImpl(ShipRenderLayer layer,
            RenderType vanillaLayer,
            MeshData builtBuffer,
            ByteBufferBuilder allocator,
            int quadCount) {
        this(layer, vanillaLayer, null, null, null, null, 0, quadCount);
        this.builtBuffer = builtBuffer;
        this.allocator = allocator;
    }

    @Override
    public ShipRenderLayer layer() {
        return layer;
    }

    @Override
    public int quadCount() {
        return quadCount;
    }

    RenderType vanillaLayer() {
        return vanillaLayer;
    }

    GpuBuffer vertexBuffer() {
        return vertexBuffer;
    }

    /** {@code null} for a 1.21.11 handle. */
    @Nullable
    MeshData builtBuffer() {
        return builtBuffer;
    }

    /** {@code null} when the sequential index buffer applies. */
    @Nullable
    GpuBuffer indexBuffer() {
        return indexBuffer;
    }

    IndexType indexType() {
        return indexType;
    }

    PrimitiveTopology topology() {
        return topology;
    }

    int indexCount() {
        return indexCount;
    }

    /**
     * {@code true} once the underlying GPU buffer(s) have been closed
     * via {@link #closeBuffer()}. The backend's
     * {@link Blaze3dMeshBackend26_2#submitForFrame} skips closed handles.
     */
    boolean isClosed() {
        return closed;
    }

    /**
     * Releases the underlying GPU buffer(s), or the built mesh and its allocator. Idempotent — the closed
     * flag is checked and set first, so a repeated call does nothing.
     */
    void closeBuffer() {
        if (closed)
            return;
        // Set before the close calls, so a repeated call returns early even if one of the closes
        // below throws.
        closed = true;
        if (vertexBuffer != null)
            vertexBuffer.close();
        if (indexBuffer != null)
            indexBuffer.close();
        if (builtBuffer != null) {
            builtBuffer.close();
            allocator.close();
        }
    }
}
