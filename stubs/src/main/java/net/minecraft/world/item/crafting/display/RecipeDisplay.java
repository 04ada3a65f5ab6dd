// Stand-in for Minecraft's RecipeDisplay (net.minecraft.world.item.crafting.display), written from the mod's callers.
package net.minecraft.world.item.crafting.display;

/** What the recipe book shows for a recipe. */
public interface RecipeDisplay {
    SlotDisplay result();
}
