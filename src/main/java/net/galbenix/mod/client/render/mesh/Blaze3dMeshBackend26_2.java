package net.galbenix.mod.client.render.mesh;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.galbenix.mod.MagicDriveMod;

import org.joml.Matrix4fStack;

/**
 * Blaze3D mesh backend: uploads a built ship layer mesh into {@link GpuBuffer}s
 * created through {@code RenderSystem.getDevice().createBuffer(...)} and draws it
 * with {@code drawFromBuffer} on the layer's prepared {@link RenderType}.
 */
public final class Blaze3dMeshBackend26_2 implements ShipMeshBackend {

    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    public static final Blaze3dMeshBackend26_2 INSTANCE = new Blaze3dMeshBackend26_2();

    private Blaze3dMeshBackend26_2() {
    }

    /**
     * Build the supplied {@link BufferBuilder} and upload it into a GPU
     * vertex buffer plus an optional index buffer. The built mesh and the
     * caller's {@code allocator} are closed by this method on all paths
     * (success, empty, or failure).
     *
     * @return a {@link BakedHandle} that owns the GPU buffers, or {@code null} if
     * the source {@code BufferBuilder} produced no mesh or the upload failed.
     */
    @Override
    public BakedHandle bake(ShipRenderLayer layer,
            RenderType vanillaLayer,
            BufferBuilder source,
            ByteBufferBuilder allocator,
            int quadCount) {
        // A null result means nothing was written. The finally below is not reached on this path,
        // so the allocator is closed here.
        MeshData built = source.build();
        if (built == null) {
            allocator.close();
            return null;
        }
        try {
            MeshData.DrawState ds = built.drawState();
            GpuBuffer vertices = RenderSystem.getDevice().createBuffer(
                    () -> "magicdrive ship bake " + layer + " (vertices)",
                    32,
                    built.vertexBuffer());
            GpuBuffer indices = null;
            // Closes any GPU buffer already created if the index upload or the handle construction
            // throws. It then rethrows, so the outer catch logs and returns null without leaking.
            try {
                if (built.indexBuffer() != null) {
                    indices = RenderSystem.getDevice().createBuffer(
                            () -> "magicdrive ship bake " + layer + " (indices)",
                            64,
                            built.indexBuffer());
                }
                return new BakedHandleImpl(layer, vanillaLayer, vertices, indices,
                        ds.indexType(),
                        ds.primitiveTopology(),
                        ds.indexCount(),
                        quadCount);
            } catch (Throwable t) {
                vertices.close();
                if (indices != null)
                    indices.close();
                throw t;
            }
        } catch (Throwable t) {
            // Catches any Throwable, including Errors, and returns null; callers treat null as
            // "nothing baked".
            MagicDriveMod.LOGGER.warn(
                    "Ship mesh bake GPU upload failed for layer {} — falling back to live path: {}", layer, t.toString());
            return null;
        } finally {
            // Runs on success, failure and rethrow alike; the handle keeps only the GpuBuffers,
            // never the MeshData or allocator.
            built.close();
            allocator.close();
        }
    }

    /**
     * Draw the handle's baked mesh via {@code drawFromBuffer}.
     * <p>
     * The pose from {@link ShipFrameContext#matrices()} is multiplied onto the
     * model-view stack for the duration of the draw. Handles of another type
     * and closed handles are ignored; draw failures are logged.
     */
    @Override
    public void submitForFrame(BakedHandle handle, ShipFrameContext ctx) {
        // Handles from another backend are silently ignored rather than rejected.
        if (!(handle instanceof BakedHandleImpl impl)) {
            return;
        }
        if (impl.isClosed()) {
            return;
        }
        Matrix4fStack mvs = RenderSystem.getModelViewStack();
        // Pushed before the try and popped in finally, so the model-view stack stays balanced even
        // when the draw throws.
        mvs.pushMatrix();
        mvs.mul(ctx.matrices().last().pose());
        try {
            GpuBuffer indices = impl.indexBuffer();
            IndexType indexType = impl.indexType();
            if (indices == null) {
                // No baked index buffer — drawFromBuffer needs the sequential
                // buffer of the right index type for this topology
                RenderSystem.AutoStorageIndexBuffer seq = RenderSystem.getSequentialBuffer(impl.topology());
                // The sequential buffer is sized to this handle's index count, and its own index
                // type replaces the one from the draw state.
                indices = seq.getBuffer(impl.indexCount());
                indexType = seq.type();
            }
            impl.vanillaLayer().prepare().drawFromBuffer(
                    impl.vertexBuffer(),
                    indices,
                    indexType,
                    0, // baseVertex
                    0, // firstIndex
                    impl.indexCount());
        } catch (Throwable t) {
            MagicDriveMod.LOGGER.warn("Blaze3dMeshBackend.submitForFrame failed for layer {}: {}",
                    impl.layer(), t.toString());
        } finally {
            mvs.popMatrix();
        }
    }

    @Override
    public void dispose(BakedHandle handle) {
        if (handle instanceof BakedHandleImpl impl) {
            impl.closeBuffer();
        }
    }
}
