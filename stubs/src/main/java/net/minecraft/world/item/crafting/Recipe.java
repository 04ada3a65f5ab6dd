// Stand-in for Minecraft's Recipe (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    /**
     * Minecraft's assemble also takes a registry lookup; this one takes only input.
     */
    ItemStack assemble(T input);

    RecipeSerializer<? extends Recipe<T>> getSerializer();

    RecipeType<? extends Recipe<T>> getType();

    PlacementInfo placementInfo();

    RecipeBookCategory recipeBookCategory();

    default boolean isSpecial() { return false; }

    default String group() { return ""; }

    default List<RecipeDisplay> display() { return List.of(); }
}
