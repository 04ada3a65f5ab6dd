// Stand-in for Minecraft's BuiltInLootTables (net.minecraft.world.level.storage.loot), written from the mod's callers.
package net.minecraft.world.level.storage.loot;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInLootTables {
    private BuiltInLootTables() {}

    private static final ResourceKey<Registry<LootTable>> LOOT_TABLE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_table"));

    public static final ResourceKey<LootTable> SHIPWRECK_TREASURE =
            ResourceKey.create(LOOT_TABLE, Identifier.withDefaultNamespace("chests/shipwreck_treasure"));
    public static final ResourceKey<LootTable> SHIPWRECK_SUPPLY =
            ResourceKey.create(LOOT_TABLE, Identifier.withDefaultNamespace("chests/shipwreck_supply"));

    /** The game's own tables, which the server loads. */
    public static Set<ResourceKey<LootTable>> all() {
        // Holds only the two keys declared in this stub, while Minecraft's all() holds every
        // built-in loot table.
        return Set.of(SHIPWRECK_TREASURE, SHIPWRECK_SUPPLY);
    }
}
