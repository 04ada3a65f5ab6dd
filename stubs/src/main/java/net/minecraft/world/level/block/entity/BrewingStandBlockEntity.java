// Stand-in for Minecraft's BrewingStandBlockEntity (net.minecraft.world.level.block.entity), written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A brewing stand's block entity; here its tick only counts down the brew time. */
public abstract class BrewingStandBlockEntity extends BlockEntity {
    protected int brewTime;

    protected BrewingStandBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        if (stand.brewTime > 0) {
            stand.brewTime--;
            stand.setChanged();
        }
    }
}
