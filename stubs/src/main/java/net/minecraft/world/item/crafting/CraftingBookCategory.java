// Stand-in for Minecraft's CraftingBookCategory (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC
}
