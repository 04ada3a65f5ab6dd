// Stand-in for Minecraft's OrderedSubmitNodeCollector (net.minecraft.client.renderer), written from the mod's callers.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Where renderers hand their draws for one frame, in one draw order. */
public interface OrderedSubmitNodeCollector {
    void submitBlockModel(PoseStack pose, RenderType renderType, List<BlockStateModelPart> parts, int[] tints,
                          int light, int overlay, int outlineColor);

    void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outlineColor);

    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light,
                         int overlay, int color, TextureAtlasSprite sprite, int outlineColor,
                         ModelFeatureRenderer.CrumblingOverlay crumbling);

    void submitCustomGeometry(PoseStack pose, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);
}
