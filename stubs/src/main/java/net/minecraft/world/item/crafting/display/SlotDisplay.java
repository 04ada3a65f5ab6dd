// Stand-in for Minecraft's SlotDisplay (net.minecraft.world.item.crafting.display), written from the mod's callers.
package net.minecraft.world.item.crafting.display;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** What one slot of a recipe display shows. */
public interface SlotDisplay {
    record ItemSlotDisplay(Item item) implements SlotDisplay {
    }

    record TagSlotDisplay(TagKey<Item> tag) implements SlotDisplay {
    }
}
