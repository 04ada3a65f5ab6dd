// Stand-in for Minecraft's RecipeBookCategory (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

/** A tab of the recipe book. */
public final class RecipeBookCategory {
}
