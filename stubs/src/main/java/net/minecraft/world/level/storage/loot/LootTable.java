// Stand-in for Minecraft's LootTable (net.minecraft.world.level.storage.loot), written from the mod's callers.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** A list of pools; rolling the table rolls each pool. */
public class LootTable {
    private final List<LootPool> pools;

    private LootTable(List<LootPool> pools) {
        this.pools = List.copyOf(pools);
    }

    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        // Returns the stacks just as the pools give them; Minecraft's table also runs table-level
        // functions and splits stacks above their maximum size.
        for (LootPool pool : pools) pool.addRandomItems(out, random);
        return out;
    }

    public static Builder lootTable() {
        return new Builder();
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public List<LootPool> pools() {
            return pools;
        }

        public LootTable build() {
            return new LootTable(pools);
        }
    }
}
