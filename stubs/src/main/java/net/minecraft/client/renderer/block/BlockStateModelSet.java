// Stand-in for Minecraft's block-state model table (net.minecraft.client.renderer.block), written from the mod's callers.
package net.minecraft.client.renderer.block;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Models by block state. No model files are loaded here, so every non-air state gets a plain unit
 * cube: six face quads culled by their side, SOLID when the block occludes and CUTOUT otherwise,
 * tint index 0 when a tint source is registered for the block.
 */
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModel get(BlockState state) {
        if (state == null || state.isAir()) return null;
        return models.computeIfAbsent(state, BlockStateModelSet::cube);
    }

    /** Replaces the model used for a state. */
    public void put(BlockState state, BlockStateModel model) {
        models.put(state, model);
    }

    private static BlockStateModel cube(BlockState state) {
        ChunkSectionLayer layer = state.canOcclude() ? ChunkSectionLayer.SOLID : ChunkSectionLayer.CUTOUT;
        int tint = Minecraft.getInstance().getBlockColors().tintCount(state.getBlock()) > 0 ? 0 : -1;
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(layer, tint);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            faces.put(d, List.of(face(d, material)));
        }
        BlockStateModelPart part = side -> side == null ? Collections.emptyList() : faces.get(side);
        return (random, out) -> out.add(part);
    }

    /** The unit-cube face on side {@code d}, corners counter-clockwise seen from outside. */
    static BakedQuad face(Direction d, BakedQuad.MaterialInfo material) {
        int nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
        // Two axes spanning the face, chosen so (u x v) points along the normal.
        float[] u, v;
        if (nx != 0) { u = new float[]{0, 0, -nx}; v = new float[]{0, 1, 0}; }
        else if (ny != 0) { u = new float[]{1, 0, 0}; v = new float[]{0, 0, -ny}; }
        else { u = new float[]{nz, 0, 0}; v = new float[]{0, 1, 0}; }
        float cx = 0.5f + nx * 0.5f, cy = 0.5f + ny * 0.5f, cz = 0.5f + nz * 0.5f;
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        float[] positions = new float[12];
        float[] uvs = new float[8];
        for (int i = 0; i < 4; i++) {
            float a = corners[i][0] * 0.5f, b = corners[i][1] * 0.5f;
            positions[i * 3] = cx + u[0] * a + v[0] * b;
            positions[i * 3 + 1] = cy + u[1] * a + v[1] * b;
            positions[i * 3 + 2] = cz + u[2] * a + v[2] * b;
            uvs[i * 2] = a + 0.5f;
            uvs[i * 2 + 1] = 0.5f - b;
        }
        return new BakedQuad(positions, uvs, d, material);
    }
}
