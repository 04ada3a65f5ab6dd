// Stand-in for Minecraft's PlacementInfo (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.util.List;

/** Which ingredients the recipe book places into the grid; NOT_PLACEABLE for none. */
public final class PlacementInfo {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of(), true);

    private final List<Ingredient> ingredients;
    private final boolean impossible;

    private PlacementInfo(List<Ingredient> ingredients, boolean impossible) {
        this.ingredients = ingredients;
        this.impossible = impossible;
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return new PlacementInfo(List.copyOf(ingredients), ingredients.isEmpty());
    }

    public static PlacementInfo create(Ingredient ingredient) { return create(List.of(ingredient)); }

}
