package net.galbenix.mod.client.render.mesh;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.galbenix.mod.MagicDriveMod;

import org.joml.Matrix4fStack;

/**
 * 1.21.11 implementation of {@link ShipMeshBackend} over blaze3d's
 * {@link MeshData} + {@link BufferBuilder}.
 */
public final class Blaze3dMeshBackend1_21_11 implements ShipMeshBackend {

    public static final Blaze3dMeshBackend1_21_11 INSTANCE = new Blaze3dMeshBackend1_21_11();

    private Blaze3dMeshBackend1_21_11() {
        // Singleton — every consumer goes through INSTANCE.
    }

    @Override
    public BakedHandle bake(ShipRenderLayer layer, RenderType vanillaLayer,
                            BufferBuilder source, ByteBufferBuilder allocator, int quadCount) {
        // Either way the caller must not close the allocator afterwards: an empty bake closes it
        // here, otherwise it moves into the handle.
        MeshData built = source.build();
        if (built == null) {
            // Empty bake (no quads landed in the builder). Free the
            // allocator we got from the caller and return null.
            allocator.close();
            return null;
        }
        // The handle keeps the allocator together with the built mesh data.
        return new BakedHandleImpl(layer, vanillaLayer, built, allocator, quadCount);
    }

    @Override
    public void submitForFrame(BakedHandle handle, ShipFrameContext ctx) {
        // Handles from another backend are ignored rather than drawn.
        if (!(handle instanceof BakedHandleImpl impl)) {
            return;
        }
        // A disposed handle's buffer is never drawn.
        if (impl.isClosed()) {
            return;
        }
        // Push the frame's pose onto the blaze3d model-view stack for this draw;
        // the pop in finally keeps the stack balanced even if the draw throws.
        Matrix4fStack mvs = RenderSystem.getModelViewStack();
        mvs.pushMatrix();
        mvs.mul(ctx.matrices().last().pose());
        try {
            // Only t.toString() is logged, so a failing layer leaves no stack trace.
            impl.vanillaLayer().draw(impl.builtBuffer());
        } catch (Throwable t) {
            // Log and continue so the rest of the frame still renders.
            MagicDriveMod.LOGGER.warn("Blaze3dMeshBackend1_21_11.submitForFrame failed for layer {}: {}",
                    impl.layer(), t.toString());
        } finally {
            mvs.popMatrix();
        }
    }

    @Override
    public void dispose(BakedHandle handle) {
        // Foreign handles are ignored here, as in submitForFrame.
        if (!(handle instanceof BakedHandleImpl impl)) {
            return;
        }
        impl.closeBuffer();
    }
}
