// Stand-in for Minecraft's ItemTags (net.minecraft.tags), written from the mod's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> BANNERS = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("banners"));

    private ItemTags() {}
}
