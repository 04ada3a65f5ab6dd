package net.galbenix.mod.client.render.mesh;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-frame inputs bundled into a single record so
 * {@link ShipMeshBackend#submitForFrame(BakedHandle, ShipFrameContext)} takes a single
 * argument.
 * <p>
 * {@link Blaze3dMeshBackend26_2} reads the model-view pose from {@link #matrices}.
 * {@link #frustum} may be {@code null}.
 */
public record ShipFrameContext(
        PoseStack matrices,
        @Nullable Frustum frustum,
        Vec3 cameraPos,
        float partialTick,
        Vec3 shipPos,
        float headingDelta,
        Object submitTarget
) {
    /**
     * Explicit accessor so the nullable contract is annotated on the getter.
     */
    @Nullable
    public Frustum frustum() {
        // Returns the component unchanged; callers must handle null before using it for culling.
        return frustum;
    }
}
