// Stand-in for Minecraft's CustomRecipe (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

/** A crafting recipe written in code (not a shaped/shapeless data recipe). */
public abstract class CustomRecipe implements CraftingRecipe {
    public CustomRecipe() {
    }

    @Override
    public boolean isSpecial() { return true; }

    @Override
    public CraftingBookCategory category() { return CraftingBookCategory.MISC; }

    @Override
    public PlacementInfo placementInfo() { return PlacementInfo.NOT_PLACEABLE; }

    @Override
    public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();
}
