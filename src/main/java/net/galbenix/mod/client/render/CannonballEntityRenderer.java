package net.galbenix.mod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.galbenix.mod.entity.CannonballEntity;

/**
 * Renders a cannonball as a small dark ball: three crossed boxes (6×4×4, 4×6×4 and 4×4×6 model
 * pixels) centred on the entity, which read as a rounded ball about 0.375 block across.
 */
public class CannonballEntityRenderer extends EntityRenderer<CannonballEntity, EntityRenderState> {

    /**
     * Vanilla coal block texture; the ball needs no art of its own.
     */
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/coal_block.png");

    /**
     * Baked once per renderer instance, at construction.
     */
    private final StaticModel ballModel = new StaticModel(buildBallModel().bakeRoot());

    public CannonballEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Three boxes crossed through the centre. The model's origin is the ball's centre, so the
     * boxes run from -3 to +3 pixels on their long axis and -2 to +2 on the other two.
     */
    private static LayerDefinition buildBallModel() {
        MeshDefinition data = new MeshDefinition();
        data.getRoot().addOrReplaceChild(
                "ball",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-3f, -2f, -2f, 6f, 4f, 4f)
                        .texOffs(0, 0)
                        .addBox(-2f, -3f, -2f, 4f, 6f, 4f)
                        .texOffs(0, 0)
                        .addBox(-2f, -2f, -3f, 4f, 4f, 6f),
                PartPose.ZERO);
        return LayerDefinition.create(data, 16, 16);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    @Override
    public void submit(EntityRenderState state, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState camera) {
        matrices.pushPose();
        // Lift the centre to half the ball's height (0.1875 block), so the ball sits on the
        // entity's position instead of being cut by the ground.
        matrices.translate(0.0, 0.1875, 0.0);

        RenderType layer = RenderTypes.entityCutout(TEXTURE);
        ShipSubmitTarget.of(queue).submitModel(
                ballModel, Unit.INSTANCE, matrices, layer,
                state.lightCoords, OverlayTexture.NO_OVERLAY,
                0xFFFFFFFF, null, state.outlineColor, null);

        // The pose is popped before super.submit, so whatever the base renderer draws is not
        // lifted with the ball.
        matrices.popPose();
        super.submit(state, matrices, queue, camera);
    }

    @Override
    protected float getShadowRadius(EntityRenderState state) {
        // A small shadow, about the ball's own radius.
        return 0.15f;
    }

    /** Model over a baked root part, without animation. */
    private static class StaticModel extends Model<Unit> {
        StaticModel(ModelPart root) {
            super(root, RenderTypes::entityCutout);
        }

        @Override
        public void setupAnim(Unit ignored) {
            // Static geometry.
        }
    }
}
