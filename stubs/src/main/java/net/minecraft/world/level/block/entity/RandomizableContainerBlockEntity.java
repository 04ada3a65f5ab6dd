// Stand-in for Minecraft's RandomizableContainerBlockEntity (net.minecraft.world.level.block.entity), written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.state.BlockState;

/** A container block entity that may still hold an unrolled loot table. */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
