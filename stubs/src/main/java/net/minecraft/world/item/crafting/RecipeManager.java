// Stand-in for Minecraft's RecipeManager (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The loaded recipes by id; finds the first one of a type that matches an input. */
public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public void add(RecipeHolder<?> holder) { recipes.put(holder.id(), holder); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                              Level level) {
        for (RecipeHolder<?> holder : recipes.values()) {
            Recipe<?> r = holder.value();
            if (r.getType() == type && ((Recipe<I>) r).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }
}
