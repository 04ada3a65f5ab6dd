// Stand-in for Minecraft's CraftingRecipe (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    RecipeSerializer<? extends CraftingRecipe> getSerializer();

    @Override
    default RecipeType<CraftingRecipe> getType() { return RecipeType.CRAFTING; }

    CraftingBookCategory category();

    @Override
    default RecipeBookCategory recipeBookCategory() {
        return switch (category()) {
            case BUILDING -> RecipeBookCategories.CRAFTING_BUILDING_BLOCKS;
            case EQUIPMENT -> RecipeBookCategories.CRAFTING_EQUIPMENT;
            case REDSTONE -> RecipeBookCategories.CRAFTING_REDSTONE;
            case MISC -> RecipeBookCategories.CRAFTING_MISC;
        };
    }
}
