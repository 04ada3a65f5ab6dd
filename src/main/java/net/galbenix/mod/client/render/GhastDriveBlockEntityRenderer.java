/*
 * Draws a drive block's body as a double-size oak-plank cube beside the block. extractRenderState
 * copies the block's facing and the block entity's sugar level into a State. submit reads only
 * that State: it centres the cube one block along the facing's horizontal step and hands it to
 * ShipSubmitTarget with the state's light and position.
 */
package net.galbenix.mod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.block.GhastDriveBlockEntity;

/**
 * Block-entity renderer for {@link GhastDriveBlock}.
 *
 * <p>Draws an oak-plank cube at twice block size, centred one block over
 * in the horizontal direction of the drive's facing.
 */
public class GhastDriveBlockEntityRenderer implements BlockEntityRenderer<GhastDriveBlockEntity, GhastDriveBlockEntityRenderer.State> {

    /**
     * Per-frame snapshot filled by extractRenderState; these defaults hold only until the first
     * extraction.
     */
    public static class State extends BlockEntityRenderState {
        public Direction facing = Direction.NORTH;
        public int sugarLevel = 6;
    }

    public GhastDriveBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(GhastDriveBlockEntity be,
                                   State state,
                                   float tickDelta,
                                   Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, tickDelta, cameraPos, crumbling);
        var bs = be.getBlockState();
        // Falls back to NORTH when the block state lacks the FACING property, so submit always has
        // a direction.
        state.facing = bs.hasProperty(GhastDriveBlock.FACING)
            ? bs.getValue(GhastDriveBlock.FACING)
            : Direction.NORTH;
        state.sugarLevel = be.getSugarLevel();
    }

    @Override
    public void submit(State state,
                       PoseStack matrices,
                       SubmitNodeCollector queue,
                       CameraRenderState camera) {
        Direction f = state.facing;
        // The cube centre is the block centre moved by the facing's X and Z steps; the Y step is
        // ignored. For EAST (stepX 1, stepZ 0) the centre is (1.5, 0.5, 0.5).
        double cx = 0.5 + f.getStepX();
        double cy = 0.5;
        double cz = 0.5 + f.getStepZ();
        BlockState body = Blocks.OAK_PLANKS.defaultBlockState();
        matrices.pushPose();
        matrices.translate(cx, cy, cz);
        // Scaling about the centre and then shifting by -0.5 makes the unit block model span the
        // centre ±1. For EAST it covers x 0.5 to 2.5 and y -0.5 to 1.5.
        matrices.scale(2.0f, 2.0f, 2.0f);
        matrices.translate(-0.5, -0.5, -0.5);
        ShipSubmitTarget.of(queue).submitBlock(matrices, body,
            state.lightCoords,
            OverlayTexture.NO_OVERLAY,
            Minecraft.getInstance().level,
            state.blockPos, state.blockPos);
        // Restores the pose pushed above, so later submissions see an unchanged matrix stack.
        matrices.popPose();
    }

    public boolean shouldRenderOffScreen() { return true; }
    private static final Axis ROTATION_REFERENCE = Axis.XP;
}
