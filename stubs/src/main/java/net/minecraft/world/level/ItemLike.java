// Stand-in for Minecraft's ItemLike (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
