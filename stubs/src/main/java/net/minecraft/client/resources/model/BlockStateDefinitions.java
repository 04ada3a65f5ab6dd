// Stand-in for Minecraft's BlockStateDefinitions (net.minecraft.client.resources.model), written from the mod's callers.
package net.minecraft.client.resources.model;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateDefinitions {
    private BlockStateDefinitions() {}

    /**
     * The made-up block state whose model is an item frame. There is no item-frame block in this
     * stand-in, so it is air, which has no model and draws nothing.
     */
    public static BlockState getItemFrameFakeState(boolean glowing, boolean map) {
        return Blocks.AIR.defaultBlockState();
    }
}
