// Stand-in for Fabric API's BlockColorRegistry (net.fabricmc.fabric.api.client.rendering.v1), written from the mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;

/** Registers tint sources (index = list position) for blocks into the client's BlockColors. */
public final class BlockColorRegistry {
    private BlockColorRegistry() {}

    public static void register(List<BlockTintSource> tints, Block... blocks) {
        Minecraft.getInstance().getBlockColors().register(tints, blocks);
    }
}
