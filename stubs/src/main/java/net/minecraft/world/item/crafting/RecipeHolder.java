// Stand-in for Minecraft's RecipeHolder (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

/** A recipe with the id it was loaded under. */
public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
