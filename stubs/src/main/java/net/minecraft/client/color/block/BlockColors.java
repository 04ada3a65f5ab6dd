// Stand-in for Minecraft's BlockColors (net.minecraft.client.color.block), written from the mod's callers.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Registered tint sources per block; list position = tint index. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(List<BlockTintSource> tints, Block... blocks) {
        List<BlockTintSource> copy = List.copyOf(tints);
        for (Block b : blocks) sources.put(b, copy);
    }

    /** The source for tint index {@code index} of the state's block, or null. */
    public BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> list = sources.get(state.getBlock());
        if (list == null || index < 0 || index >= list.size()) return null;
        return list.get(index);
    }

    /** Number of tint indices registered for the block (0 = untinted). */
    public int tintCount(Block block) {
        List<BlockTintSource> list = sources.get(block);
        return list == null ? 0 : list.size();
    }
}
