package net.galbenix.mod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.block.BinnacleBlockEntity;

/**
 * Two arms forming the binnacle's compass needle.
 *
 * Block-local frame:
 *  - Pivot at the window center: {@code (0.5, NEEDLE_Y, 0.5)}.
 *  - Each arm is a block model scaled to a thin cuboid along Z and
 *    translated +/- Z from the pivot, then the whole frame rotates by
 *    the ship's heading delta.
 */
public class BinnacleBlockEntityRenderer
        implements BlockEntityRenderer<BinnacleBlockEntity, BinnacleBlockEntityRenderer.State> {

    // Height of the needle plane in the block.
    private static final float NEEDLE_Y = 0.99f;

    /**
     * Length of each arm along Z. The two arms lie end to end, so the needle spans 2 × 0.2175 =
     * 0.435 block, from -0.2175 to +0.2175 around the pivot.
     */
    private static final float ARM_LEN = 0.2175f;
    private static final float ARM_W = 0.07f;
    private static final float ARM_H = 0.04f;

    // Batch order used for both arms.
    private static final int HULL_BATCH_ORDER = 0;

    // Yaw offset added to the heading delta.
    private static final float NORTH_ALIGN_DEG = 0f;

    // North arm: red concrete.
    // South arm: smooth quartz.
    private static final BlockState NORTH_ARM =
            Blocks.CONCRETE.pick(DyeColor.RED).defaultBlockState();
    private static final BlockState SOUTH_ARM =
            Blocks.SMOOTH_QUARTZ.defaultBlockState();

    /**
     * Render state — heading delta for the needle pose.
     */
    public static class State extends BlockEntityRenderState {
        public float headingDelta = 0f;
    }

    public BinnacleBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BinnacleBlockEntity be, State state, float tickDelta,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, tickDelta, cameraPos, crumbling);
        // The heading is copied here, so submit() works only from the render state and never
        // touches the block entity.
        state.headingDelta = be.clientShipHeadingDelta;
    }

    @Override
    public void submit(State state, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState camera) {
        matrices.pushPose();
        // Translating before rotating makes the needle turn about the window centre rather than
        // the block corner.
        matrices.translate(0.5, NEEDLE_Y, 0.5);
        matrices.mulPose(Axis.YP.rotationDegrees(state.headingDelta + NORTH_ALIGN_DEG));
        ShipSubmitTarget target = ShipSubmitTarget.of(queue).batching(HULL_BATCH_ORDER);

        // Each arm centered half its length from the pivot: North at -ARM_LEN/2,
        // South at +ARM_LEN/2.
        submitArm(matrices, target, NORTH_ARM, -ARM_LEN / 2f, state.lightCoords, state.blockPos);
        submitArm(matrices, target, SOUTH_ARM, +ARM_LEN / 2f, state.lightCoords, state.blockPos);

        matrices.popPose();
    }

    /**
     * Emit a single arm. Scales the 1×1×1 block mesh to
     * (ARM_W, ARM_H, ARM_LEN) centered at {@code zCenter}.
     */
    private static void submitArm(PoseStack matrices, ShipSubmitTarget target,
                                  BlockState armState, float zCenter, int light, BlockPos pos) {
        BlockStateModel model = ShipSubmitTarget.resolveModel(armState);
        // An arm with no model or no parts is skipped, leaving the other arm drawn alone.
        if (model == null) return;
        List<BlockStateModelPart> parts = ShipSubmitTarget.collectParts(model, pos);
        if (parts.isEmpty()) return;

        RenderType layer = ShipSubmitTarget.dominantMovingType(parts);
        int[] tints = ShipSubmitTarget.computeTints(
                armState, Minecraft.getInstance().level, pos,
                ShipSubmitTarget.maxTintIndex(parts));

        matrices.pushPose();
        // Order matters: the last translate centres the unit cube on the origin, scale shrinks it
        // to ±ARM_W/2, ±ARM_H/2, ±ARM_LEN/2, and the first translate moves it to zCenter. Swapping
        // them would scale the offset too.
        matrices.translate(0, 0, zCenter);
        matrices.scale(ARM_W, ARM_H, ARM_LEN);
        matrices.translate(-0.5, -0.5, -0.5);
        target.submitBlockModelRaw(matrices, layer, parts, tints, light, OverlayTexture.NO_OVERLAY, 0);
        matrices.popPose();
    }

    public boolean shouldRenderOffScreen() {
        // Skip frustum culling for the needle.
        return true;
    }
}
