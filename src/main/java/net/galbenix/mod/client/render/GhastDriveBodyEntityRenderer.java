/*
 * Draws the drive body entity with the Happy Ghast model at half size, full bright and with no
 * shadow. extractRenderState copies tint, sugar and yaw from the entity and resets the model's own
 * pose fields. This leaves submit to set all orientation: it turns the model by the stored yaw,
 * rotates it -90 degrees about X and picks a texture by sugar level before passing it to
 * ShipSubmitTarget.
 */
package net.galbenix.mod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.animal.ghast.HappyGhastModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.HappyGhastRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.galbenix.mod.entity.GhastDriveBodyEntity;

/**
 * Renders the drive body with the vanilla Happy Ghast model and one of three
 * textures chosen by sugar level, turned by the entity's yaw.
 */
public class GhastDriveBodyEntityRenderer extends EntityRenderer<GhastDriveBodyEntity, GhastDriveBodyEntityRenderer.State> {

    /**
     * extractRenderState overwrites these defaults each frame. yawDeg carries the entity's yaw
     * separately because the inherited rotation fields are zeroed.
     */
    public static class State extends HappyGhastRenderState {
        public int   tint = 0xFFA2E3E3;
        public int   sugar = 0;
        public float yawDeg = 0;
    }

    private static final Identifier TEXTURE_HAPPY   = Identifier.fromNamespaceAndPath("magicdrive", "textures/entity/ghast_drive_happy.png");
    private static final Identifier TEXTURE_NEUTRAL = Identifier.fromNamespaceAndPath("magicdrive", "textures/entity/ghast_drive_neutral.png");
    private static final Identifier TEXTURE_SAD     = Identifier.fromNamespaceAndPath("magicdrive", "textures/entity/ghast_drive_sad.png");

    private final HappyGhastModel model;

    public GhastDriveBodyEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        ModelPart root = ctx.bakeLayer(ModelLayers.HAPPY_GHAST);
        // One model is baked from the vanilla Happy Ghast layer and reused for every entity this
        // renderer draws.
        this.model = new HappyGhastModel(root);
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(GhastDriveBodyEntity entity, State state, float tickDelta) {
        super.extractRenderState(entity, state, tickDelta);
        state.tint = entity.getTint();
        state.sugar = entity.getSugar();
        state.yawDeg = entity.getYRot();
        // Zeroing the inherited rotations and clearing the baby, ridden, leash and body-item
        // fields keeps the model in its default pose, so only yawDeg turns it.
        state.bodyRot = 0.0f;
        state.yRot = 0.0f;
        state.xRot = 0.0f;
        state.isBaby = false;
        state.isRidden = false;
        state.isLeashHolder = false;
        state.bodyItem = ItemStack.EMPTY;
        state.lightCoords = 0xF000F0;  // always full bright
    }

    @Override
    public void submit(State state,
                       PoseStack matrices,
                       SubmitNodeCollector queue,
                       CameraRenderState camera) {
        matrices.pushPose();
        matrices.scale(0.5f, 0.5f, 0.5f);
        // The yaw is applied as 180 minus the entity yaw, so yaw 0 gives a half turn and yaw 90 a
        // quarter turn. The following X rotation acts in the frame already turned by yaw.
        matrices.mulPose(Axis.YP.rotationDegrees(180f - state.yawDeg));
        matrices.mulPose(Axis.XP.rotationDegrees(-90f));

        // Sugar 3 or more picks happy, 1 or 2 picks neutral, and 0 or below picks sad; for
        // example, sugar 2 gives neutral.
        Identifier texture = state.sugar >= 3 ? TEXTURE_HAPPY
                : state.sugar >= 1 ? TEXTURE_NEUTRAL : TEXTURE_SAD;
        RenderType layer = RenderTypes.entityCutout(texture);
        ShipSubmitTarget.of(queue).submitModel((Model) model, state, matrices, layer,
            state.lightCoords, OverlayTexture.NO_OVERLAY, state.tint, null, state.outlineColor, null);

        // Popping before super.submit lets the base renderer draw without the half scale and
        // rotations.
        matrices.popPose();
        super.submit(state, matrices, queue, camera);
    }

    @Override
    protected float getShadowRadius(State state) { return 0.0f; }
}
