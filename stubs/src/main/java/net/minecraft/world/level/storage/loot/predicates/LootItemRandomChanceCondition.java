// Stand-in for Minecraft's LootItemRandomChanceCondition (net.minecraft.world.level.storage.loot.predicates), written from the mod's callers.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;

/** Passes with the given probability. */
public record LootItemRandomChanceCondition(float probability) implements LootItemCondition {
    @Override
    public boolean test(RandomSource random) {
        return random.nextFloat() < probability;
    }

    public static LootItemCondition.Builder randomChance(float probability) {
        return () -> new LootItemRandomChanceCondition(probability);
    }
}
