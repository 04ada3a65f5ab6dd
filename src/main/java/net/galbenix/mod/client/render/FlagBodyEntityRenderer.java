package net.galbenix.mod.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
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
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Unit;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.galbenix.mod.block.FlagBlockEntity;
import net.galbenix.mod.entity.FlagBodyEntity;

import org.slf4j.LoggerFactory;

/**
 * Renders a flag body as a post with a cloth panel. Layers:
 *
 * <ol>
 *   <li>A vertical post (2×16×2 model pixels) centered on the origin.</li>
 *   <li>A cloth panel from x=1 to x=33 model pixels, tinted by the
 *       flag's dye color.</li>
 *   <li>One textured quad per banner pattern layer of the parent
 *       {@link FlagBlockEntity}.</li>
 * </ol>
 *
 * Everything is rotated around Y by the entity's yaw.
 */
public class FlagBodyEntityRenderer extends EntityRenderer<FlagBodyEntity, FlagBodyEntityRenderer.State> {

    private static final Identifier POST_TEXTURE =
            Identifier.fromNamespaceAndPath("magicdrive", "textures/entity/flag_post.png");
    private static final Identifier CLOTH_TEXTURE =
            Identifier.fromNamespaceAndPath("magicdrive", "textures/entity/flag_cloth.png");

    /**
     * Cache from a banner-pattern asset id to the magicdrive texture id
     * registered for it. {@link #FAILED_SENTINEL} means "we tried and
     * failed — don't retry".
     */
    private static final Map<Identifier, Identifier> PATTERN_TEXTURE_CACHE =
            new HashMap<>();
    /**
     * Failures are detected with ==, so only this instance marks a failed load.
     */
    private static final Identifier FAILED_SENTINEL =
            Identifier.fromNamespaceAndPath("magicdrive", "flag_pattern/failed");

    /**
     * Each renderer instance bakes its own post and cloth models once, at construction.
     */
    private final StaticModel postModel = new StaticModel(buildPostModel().bakeRoot());
    private final StaticModel clothModel = new StaticModel(buildClothModel().bakeRoot());

    // Pattern quad bounds in block units.
    private static final float PAT_X0 = 0.5625f;
    /**
     * 0.5625 to 1.5625 block is 9 to 25 model pixels. The cloth spans 1 to 33, so the pattern
     * covers the middle 16 pixels, centred on the cloth's midpoint at 17.
     */
    private static final float PAT_X1 = 1.5625f;
    private static final float PAT_Y0 = 0f;
    /**
     * Y from 0 to 1 block covers the cloth's full 16-pixel height.
     */
    private static final float PAT_Y1 = 1f;
    /**
     * The cloth is 0.25 px = 0.015625 block either side of Z=0. 0.017 puts the pattern about
     * 0.0014 block outside each face, so the two do not z-fight.
     */
    private static final float PAT_Z = 0.017f;

    /** Per-frame render state. */
    public static class State extends EntityRenderState {
        /** ARGB cloth diffuse tint. */
        public int clothColorArgb = 0xFFFFFFFF;
        /** Current yaw in degrees. */
        public float yawDegrees = 0f;
        /** Decorations from the parent {@link FlagBlockEntity}, snapshotted
         *  at render-state extraction time. {@link BannerPatternLayers#EMPTY}
         *  if the parent BE is missing. */
        public BannerPatternLayers patterns = BannerPatternLayers.EMPTY;
    }

    public FlagBodyEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Post: a 2×16×2 model-pixel box centered on the origin in X and Z.
     */
    private static LayerDefinition buildPostModel() {
        MeshDefinition data = new MeshDefinition();
        data.getRoot().addOrReplaceChild(
                "post",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-1f, 0f, -1f, 2f, 16f, 2f),
                PartPose.ZERO);
        return LayerDefinition.create(data, 16, 16);
    }

    /**
     * Cloth: a vertical panel from x=1 to x=33 (model pixels), 16 pixels
     * tall and half a pixel thick, centered on Z=0.
     */
    private static LayerDefinition buildClothModel() {
        MeshDefinition data = new MeshDefinition();
        data.getRoot().addOrReplaceChild(
                "cloth",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        // Width 32 model pixels, height 16, thickness 0.5.
                        .addBox(1.0f, 0f, -0.25f, 32.0f, 16.0f, 0.5f),
                PartPose.ZERO);
        return LayerDefinition.create(data, 16, 16);
    }

    /**
     * Resolve a banner pattern's source asset texture
     * (e.g. {@code minecraft:base} →
     * {@code minecraft:textures/entity/banner/base.png}) into a
     * magicdrive-owned texture id registered with the texture manager.
     * First call loads + uploads the image via {@link DynamicTexture};
     * subsequent calls return the cached id.
     *
     * <p>Returns {@code null} on missing or unreadable resources so a
     * single bad pattern only drops that layer.
     */
    static Identifier getOrLoadPatternTexture(Identifier assetId) {
        Identifier cached = PATTERN_TEXTURE_CACHE.get(assetId);
        if (cached != null) {
            // A cached failure returns null at once, with no new load attempt and no new warning.
            return cached == FAILED_SENTINEL ? null : cached;
        }
        Identifier srcPath = Identifier.fromNamespaceAndPath(
                assetId.getNamespace(),
                "textures/entity/banner/" + assetId.getPath() + ".png");
        // Both the namespace and the path go into the id, so same-named patterns from different
        // namespaces do not collide. For example, minecraft:base becomes
        // magicdrive:flag_pattern/minecraft/base.
        Identifier regId = Identifier.fromNamespaceAndPath(
                "magicdrive",
                "flag_pattern/" + assetId.getNamespace() + "/" + assetId.getPath());

        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            Optional<Resource> resource = rm.getResource(srcPath);
            // A missing resource is not logged; it falls through and is cached as failed.
            if (resource.isPresent()) {
                NativeImage img;
                try (InputStream in = resource.get().open()) {
                    img = NativeImage.read(in);
                }
                DynamicTexture tex = new DynamicTexture(() -> regId.toString(), img);
                Minecraft.getInstance().getTextureManager().register(regId, tex);
                PATTERN_TEXTURE_CACHE.put(assetId, regId);
                return regId;
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("FlagPattern")
                    .warn("Failed to load pattern texture: {}", srcPath, e);
        }
        PATTERN_TEXTURE_CACHE.put(assetId, FAILED_SENTINEL);
        return null;
    }

    /** Drop cached pattern textures so they re-load next time. */
    public static void clearPatternCache() {
        // Only the map is emptied; textures already registered stay with the texture manager. The
        // next load registers again under the same id.
        PATTERN_TEXTURE_CACHE.clear();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(FlagBodyEntity entity, State state, float tickDelta) {
        super.extractRenderState(entity, state, tickDelta);
        DyeColor c = entity.getColor();
        // The alpha byte is always forced to opaque, whatever the high byte of the dye colour is:
        // 0x123456 becomes 0xFF123456.
        state.clothColorArgb = 0xFF000000 | (c.getTextureDiffuseColor() & 0xFFFFFF);
        state.yawDegrees = entity.getYawDegrees();

        // Snapshot the parent FlagBlockEntity's banner patterns, if any.
        state.patterns = BannerPatternLayers.EMPTY;
        // The parent is looked up only at the block containing the entity's position. If the
        // entity sits elsewhere, the flag shows no patterns.
        BlockPos parentPos = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
        if (entity.level().getBlockEntity(parentPos) instanceof FlagBlockEntity flag) {
            state.patterns = flag.getPatterns();
        }

        // This overwrites the light set by super.extractRenderState, so the flag ignores world
        // lighting.
        state.lightCoords = 0xF000F0; // Fullbright
    }

    @Override
    public void submit(State state, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState camera) {
        // Rotate the whole flag around Y by the entity's yaw.
        matrices.pushPose();
        // One rotation covers the post, cloth and every pattern quad.
        matrices.mulPose(Axis.YP.rotationDegrees(state.yawDegrees));

        // Post.
        RenderType postLayer = RenderTypes.entityCutout(POST_TEXTURE);
        ShipSubmitTarget.of(queue).submitModel(
                postModel, Unit.INSTANCE, matrices, postLayer,
                state.lightCoords, OverlayTexture.NO_OVERLAY,
                0xFFFFFFFF, null, state.outlineColor, null);

        // Cloth.
        RenderType clothLayer = RenderTypes.entityCutout(CLOTH_TEXTURE);
        ShipSubmitTarget.of(queue).submitModel(
                clothModel, Unit.INSTANCE, matrices, clothLayer,
                state.lightCoords, OverlayTexture.NO_OVERLAY,
                state.clothColorArgb, null, state.outlineColor, null);

        // Banner pattern overlay. Each pattern's source texture is loaded
        // on first use, uploaded as a DynamicTexture and cached. Layers
        // compose in order (later layers paint over earlier), one
        // translucent quad per layer.
        for (BannerPatternLayers.Layer layer : state.patterns.layers()) {
            Identifier assetId = layer.pattern().value().assetId();
            Identifier texId = getOrLoadPatternTexture(assetId);
            // A pattern that failed to load drops only its own layer; the later layers still draw.
            if (texId == null) continue;
            RenderType patternLayer = RenderTypes.entityTranslucent(texId);
            int tint = 0xFF000000 | (layer.color().getTextureDiffuseColor() & 0xFFFFFF);
            int light = state.lightCoords;
            // Sub-rect of the pattern texture.
            final float u0 = 2f / 128f, v0 = 11f / 64f, u1 = 42f / 128f, v1 = 31f / 64f;
            ShipSubmitTarget.of(queue).submitCustom(matrices, patternLayer, (entry, consumer) -> {
                emitPatternQuad(entry, consumer, u0, v0, u1, v1, tint, light);
            });
        }

        // The yaw pose is popped before super.submit(), so whatever the base renderer draws is not
        // rotated.
        matrices.popPose();
        super.submit(state, matrices, queue, camera);
    }

    /**
     * Emit a single textured quad over the cloth, double-sided so the
     * pattern is visible from either side. UV: the (u0,v0)-(u1,v1)
     * sub-rect of the pattern's source texture.
     */
    static void emitPatternQuad(
            PoseStack.Pose entry, VertexConsumer consumer,
            float u0, float v0, float u1, float v1,
            int tint, int light) {
        float eps = PAT_Z; // sit just in front of the cloth depth-wise

        // Front face (+Z).
        consumer.addVertex(entry, PAT_X0, PAT_Y0,  eps).setColor(tint).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0, 0, 1);
        consumer.addVertex(entry, PAT_X1, PAT_Y0,  eps).setColor(tint).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0, 0, 1);
        consumer.addVertex(entry, PAT_X1, PAT_Y1,  eps).setColor(tint).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0, 0, 1);
        consumer.addVertex(entry, PAT_X0, PAT_Y1,  eps).setColor(tint).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0, 0, 1);

        // Back face (-Z) — reversed winding for backface culling.
        consumer.addVertex(entry, PAT_X1, PAT_Y0, -eps).setColor(tint).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0, 0, -1);
        consumer.addVertex(entry, PAT_X0, PAT_Y0, -eps).setColor(tint).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0, 0, -1);
        consumer.addVertex(entry, PAT_X0, PAT_Y1, -eps).setColor(tint).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0, 0, -1);
        consumer.addVertex(entry, PAT_X1, PAT_Y1, -eps).setColor(tint).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, 0, 0, -1);
    }

    @Override
    protected float getShadowRadius(State state) {
        // A radius of 0 means no shadow is drawn under the flag.
        return 0f;
    }

    /** Model over a baked root part, without animation. */
    private static class StaticModel extends Model<Unit> {
        StaticModel(ModelPart root) {
            // entityCutout is only the model's default; submit() passes its own render type for
            // each model.
            super(root, RenderTypes::entityCutout);
        }

        @Override
        public void setupAnim(Unit ignored) {
            // Static geometry — no animation.
        }
    }
}
