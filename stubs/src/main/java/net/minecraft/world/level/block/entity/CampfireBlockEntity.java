// Stand-in for Minecraft's CampfireBlockEntity (net.minecraft.world.level.block.entity), written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Four cooking slots with their progress and total times. */
public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state);
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    /** Food put on the fire (a player using it on the campfire): the first free slot cooks it for 600 ticks. */
    public boolean placeFood(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity entity,
                             ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                // Minecraft takes this time from the item's campfire recipe and rejects items
                // without one; here every item cooks for 600.
                cookingTime[i] = 600;
                cookingProgress[i] = 0;
                items.set(i, stack.split(1));
                setChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // Slots are not cleared first, unlike Minecraft, so slots absent from the data keep their
        // items.
        net.minecraft.world.ContainerHelper.loadAllItems(input, items);
        int[] progress = input.getIntArray("CookingTimes").orElse(new int[0]);
        System.arraycopy(progress, 0, cookingProgress, 0, Math.min(progress.length, 4));
        int[] total = input.getIntArray("CookingTotalTimes").orElse(new int[0]);
        System.arraycopy(total, 0, cookingTime, 0, Math.min(total.length, 4));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        net.minecraft.world.ContainerHelper.saveAllItems(output, items, true);
        output.putIntArray("CookingTimes", cookingProgress);
        output.putIntArray("CookingTotalTimes", cookingTime);
    }
}
