// Stand-in for Minecraft's RecipeBookCategories (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

public final class RecipeBookCategories {
    /**
     * Unregistered here; Minecraft registers each category in its registry.
     */
    public static final RecipeBookCategory CRAFTING_BUILDING_BLOCKS = new RecipeBookCategory();
    public static final RecipeBookCategory CRAFTING_REDSTONE = new RecipeBookCategory();
    public static final RecipeBookCategory CRAFTING_EQUIPMENT = new RecipeBookCategory();
    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory();

    private RecipeBookCategories() {}
}
