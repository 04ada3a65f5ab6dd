package net.galbenix.mod.client.render.mesh;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.client.render.ShipSubmitTarget;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers that map a block state to the {@link ShipRenderLayer} it should be baked
 * into, and to the {@link RenderType} used for it, based on the dominant layer of
 * its model parts as reported by {@link ShipSubmitTarget}.
 */
public final class ShipRenderLayers {

    private ShipRenderLayers() {}

    /**
     * Resolve a {@link BlockState} to the {@link ShipRenderLayer}
     * its quads should be baked into.
     * <p>
     * Resolves the {@link BlockStateModel} via
     * {@link ShipSubmitTarget#resolveModel} and maps
     * {@link ShipSubmitTarget#dominantLayer} of its parts.
     *
     * @return {@code null} when the block has no model or no model parts.
     */
    @Nullable
    public static ShipRenderLayer forBlockState(BlockState state) {
        // Water and lava are substituted first so they resolve through the mod's sailing blocks,
        // keeping the result consistent with entityRenderLayerFor.
        BlockStateModel model = ShipSubmitTarget.resolveModel(substitute(state));
        if (model == null) {
            return null;
        }

        // BlockPos.ZERO, not a cell position, is the lookup position for every state.
        List<BlockStateModelPart> parts = ShipSubmitTarget.collectParts(model, BlockPos.ZERO);
        if (parts.isEmpty()) {
            return null;
        }

        // Mirror the submit path's single-bucket vote (ShipSubmitTarget.dominantLayer)
        // so a cell never lands in two layers at once.
        return switch (ShipSubmitTarget.dominantLayer(parts)) {
            case SOLID -> ShipRenderLayer.SOLID;
            case CUTOUT -> ShipRenderLayer.CUTOUT;
            case TRANSLUCENT -> ShipRenderLayer.TRANSLUCENT;
        };
    }

    /**
     * The per-entity {@link RenderType} for a block state: the dominant moving type
     * of its model parts ({@link ShipSubmitTarget#dominantMovingType}).
     * <p>
     * Returns the {@code SOLID} moving type when the block has no model.
     */
    public static RenderType entityRenderLayerFor(BlockState state) {
        BlockStateModel model = ShipSubmitTarget.resolveModel(substitute(state));
        if (model == null) {
            // A missing model falls back to the SOLID moving type here, whereas forBlockState
            // returns null for the same case.
            return ShipSubmitTarget.movingTypeFor(ChunkSectionLayer.SOLID);
        }
        List<BlockStateModelPart> parts = ShipSubmitTarget.collectParts(model, BlockPos.ZERO);
        // An empty parts list is passed on as is; forBlockState returns null for that case
        // instead.
        return ShipSubmitTarget.dominantMovingType(parts);
    }

    /**
     * Swaps water and lava for the mod's sailing water and lava blocks before the
     * model lookup; other states are returned unchanged.
     */
    private static BlockState substitute(BlockState state) {
        // Only the block is checked, and the sailing block's default state is returned, so the
        // original state's property values are not carried over.
        if (state.is(Blocks.WATER)) {
            return MagicDriveMod.SAILING_WATER_BLOCK.defaultBlockState();
        }
        if (state.is(Blocks.LAVA)) {
            return MagicDriveMod.SAILING_LAVA_BLOCK.defaultBlockState();
        }
        return state;
    }
}
