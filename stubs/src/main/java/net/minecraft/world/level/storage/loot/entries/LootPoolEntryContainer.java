// Stand-in for Minecraft's LootPoolEntryContainer (net.minecraft.world.level.storage.loot.entries), written from the mod's callers.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.ItemStack;

/** One entry of a loot pool. */
public abstract class LootPoolEntryContainer {
    public abstract ItemStack createItemStack();

    public abstract static class Builder<T extends Builder<T>> {
        public abstract LootPoolEntryContainer build();
    }
}
