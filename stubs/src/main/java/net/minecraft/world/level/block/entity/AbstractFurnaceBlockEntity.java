// Stand-in for Minecraft's AbstractFurnaceBlockEntity (net.minecraft.world.level.block.entity), written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** A furnace's block entity; here its tick only burns down the remaining fuel time. */
public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    protected int litTimeRemaining;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        if (furnace.litTimeRemaining > 0) {
            furnace.litTimeRemaining--;
            furnace.setChanged();
        }
    }
}
