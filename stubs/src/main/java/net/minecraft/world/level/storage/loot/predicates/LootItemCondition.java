// Stand-in for Minecraft's LootItemCondition (net.minecraft.world.level.storage.loot.predicates), written from the mod's callers.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;

/** Whether a loot pool or entry applies this time. */
public interface LootItemCondition {
    boolean test(RandomSource random);

    interface Builder {
        LootItemCondition build();
    }
}
