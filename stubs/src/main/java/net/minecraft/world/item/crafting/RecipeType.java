// Stand-in for Minecraft's RecipeType (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

/** A family of recipes (crafting, smelting...). */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<T>() {
            @Override
            public String toString() { return name; }
        };
    }
}
