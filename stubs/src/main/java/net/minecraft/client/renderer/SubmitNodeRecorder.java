// Stand-in for the game's frame collector (net.minecraft.client.renderer): records what renderers submit.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.joml.Matrix4f;

/**
 * A collector that keeps every submission (kind, draw order, render type, pose, light, colour)
 * instead of drawing. Models get {@code setupAnim} called with their state; custom geometry is run
 * at once into a vertex counter.
 */
public class SubmitNodeRecorder implements SubmitNodeCollector {
    public record Submission(String kind, int order, RenderType renderType, Matrix4f pose, int light, int color,
                             Object subject, int vertices) {}

    private final List<Submission> submissions;
    private final int order;

    public SubmitNodeRecorder() {
        this(new ArrayList<>(), 0);
    }

    private SubmitNodeRecorder(List<Submission> submissions, int order) {
        this.submissions = submissions;
        this.order = order;
    }

    public List<Submission> submissions() { return submissions; }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        // Each order view shares this one list, so submissions of every order stay in call order
        // and are never sorted by order as the game's collector does before drawing.
        return new SubmitNodeRecorder(submissions, order);
    }

    private void add(String kind, RenderType type, PoseStack pose, int light, int color, Object subject, int vertices) {
        submissions.add(new Submission(kind, order, type, new Matrix4f(pose.last().pose()), light, color, subject, vertices));
    }

    @Override
    public void submitBlockModel(PoseStack pose, RenderType renderType, List<BlockStateModelPart> parts, int[] tints,
                                 int light, int overlay, int outlineColor) {
        // Only the first tint is kept, a null or empty array is recorded as opaque white, and
        // overlay and outline colour are dropped.
        int color = tints != null && tints.length > 0 ? tints[0] : 0xFFFFFFFF;
        add("block_model", renderType, pose, light, color, List.copyOf(parts), 0);
    }

    @Override
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outlineColor) {
        add("moving_block", null, pose, 0, 0xFFFFFFFF, state, 0);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light,
                                int overlay, int color, TextureAtlasSprite sprite, int outlineColor,
                                ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // The model is animated here, at submit time, rather than when the game later draws its
        // queued models.
        model.setupAnim(state);
        add("model", renderType, pose, light, color, model, 0);
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        VertexCounter counter = new VertexCounter();
        renderer.render(pose.last().copy(), counter);
        add("custom", renderType, pose, 0, 0xFFFFFFFF, renderer, counter.vertices);
    }

    /** Counts the vertices it is given. */
    public static final class VertexCounter implements VertexConsumer {
        public int vertices;

        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }
}
