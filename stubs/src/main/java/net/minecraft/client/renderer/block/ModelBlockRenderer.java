// Stand-in for Minecraft's ModelBlockRenderer (net.minecraft.client.renderer.block), written from the mod's callers.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.QuadInstance;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tesselates a block model: picks the parts with the seed, drops faces hidden by a solid-render
 * neighbour (when culling), and gives each quad its tint colour and the light of the cell it faces.
 */
public class ModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors blockColors;

    /**
     * ambientOcclusion is stored but never read, so every face gets the flat light of the cell it
     * faces, while Minecraft smooths and shades corners when it is on.
     */
    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors blockColors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.blockColors = blockColors;
    }

    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level,
                               BlockPos pos, BlockState state, BlockStateModel model, long seed) {
        RandomSource random = RandomSource.create();
        random.setSeed(seed);
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(random, parts);
        for (BlockStateModelPart part : parts) {
            for (Direction d : Direction.values()) {
                // Only a solid-render neighbour hides a face here, unlike Minecraft, which
                // compares occlusion shapes, so partial neighbours never cull.
                if (cull && level.getBlockState(pos.relative(d)).isSolidRender()) continue;
                emit(output, x, y, z, level, pos, pos.relative(d), state, part.getQuads(d));
            }
            emit(output, x, y, z, level, pos, pos, state, part.getQuads(null));
        }
    }

    private void emit(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level,
                      BlockPos pos, BlockPos lightPos, BlockState state, List<BakedQuad> quads) {
        if (quads == null || quads.isEmpty()) return;
        int light = state.emissiveRendering() ? 0xF000F0
                : Math.max(level.getBrightness(LightLayer.BLOCK, lightPos), state.getLightEmission()) << 4
                        | level.getBrightness(LightLayer.SKY, lightPos) << 20;
        for (BakedQuad quad : quads) {
            QuadInstance instance = new QuadInstance();
            int tintIndex = quad.materialInfo().tintIndex();
            if (tintIndex >= 0 && blockColors != null) {
                BlockTintSource src = blockColors.getTintSource(state, tintIndex);
                if (src != null) {
                    int rgb = src.colorInWorld(state, level, pos);
                    for (int i = 0; i < 4; i++) instance.setColor(i, 0xFF000000 | rgb);
                }
            }
            for (int i = 0; i < 4; i++) instance.setLight(i, light);
            output.put(x, y, z, quad, instance);
        }
    }
}
