// Stand-in for Minecraft's BlockEntityRenderState (net.minecraft.client.renderer.blockentity.state), written from the mod's callers.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** What a block-entity renderer extracted from its block entity for one frame. */
public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public BlockEntityType<?> blockEntityType;
    public int lightCoords = 0xF000F0;
    public ModelFeatureRenderer.CrumblingOverlay breakProgress;
}
