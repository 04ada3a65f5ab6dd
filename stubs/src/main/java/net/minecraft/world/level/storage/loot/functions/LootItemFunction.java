// Stand-in for Minecraft's LootItemFunction (net.minecraft.world.level.storage.loot.functions), written from the mod's callers.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;

/** Changes a stack a loot entry gives. */
public interface LootItemFunction {
    ItemStack apply(ItemStack stack);

    interface Builder {
        LootItemFunction build();
    }
}
