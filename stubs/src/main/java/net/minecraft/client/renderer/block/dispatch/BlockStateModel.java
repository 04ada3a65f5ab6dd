// Stand-in for Minecraft's BlockStateModel (net.minecraft.client.renderer.block.dispatch), written from the mod's callers.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    /** Adds this model's parts (a variant may be picked with {@code random}) to {@code out}. */
    void collectParts(RandomSource random, List<BlockStateModelPart> out);
}
