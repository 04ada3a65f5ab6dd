// Stand-in for Minecraft's ShapelessRecipe (net.minecraft.world.item.crafting), written for the mod's data recipes.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe whose ingredients may lie anywhere in the grid: each filled cell takes one ingredient. */
public class ShapelessRecipe implements CraftingRecipe {
    /** {"ingredients": [item id, ...], "result": item stack} */
    public static final MapCodec<ShapelessRecipe> MAP_CODEC = new MapCodec<ShapelessRecipe>() {
        @Override
        public <T> void encode(ShapelessRecipe input, DynamicOps<T> ops, Map<String, T> out) {
            List<T> ids = new ArrayList<>();
            for (Ingredient i : input.ingredients) ids.add(ops.createString(BuiltInRegistries.ITEM.getKey(i.items().get(0)).toString()));
            out.put("ingredients", ops.createList(ids.stream()));
            out.put("result", ItemStack.CODEC.encodeStart(ops, input.result).getOrThrow());
        }

        @Override
        public <T> DataResult<ShapelessRecipe> decode(DynamicOps<T> ops, Map<String, T> in) {
            if (in.get("ingredients") == null || in.get("result") == null) return DataResult.error(() -> "Missing ingredients or result");
            DataResult<List<T>> list = ops.getList(in.get("ingredients"));
            if (list.isError()) return DataResult.error(() -> "Ingredients are not a list");
            List<Ingredient> ingredients = new ArrayList<>();
            for (T entry : list.getOrThrow()) {
                // Only plain item ids are read; Minecraft's ingredient codec also takes tags
                // written with #.
                Identifier id = Identifier.tryParse(ops.getStringValue(entry).result().orElse(""));
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error(() -> "Unknown ingredient " + entry);
                ingredients.add(Ingredient.of(BuiltInRegistries.ITEM.getValue(id)));
            }
            return ItemStack.CODEC.parse(ops, in.get("result")).map(result -> new ShapelessRecipe(result, ingredients));
        }
    };

    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, List<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Each stack takes the first unused ingredient it fits; Minecraft searches all
        // assignments, so overlapping ingredients can match there yet fail here.
        List<Ingredient> left = new ArrayList<>(ingredients);
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) continue;
            Ingredient hit = null;
            for (Ingredient i : left) if (i.test(stack)) { hit = i; break; }
            if (hit == null) return false;
            left.remove(hit);
        }
        return left.isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input) { return result.copy(); }

    @Override
    public RecipeSerializer<ShapelessRecipe> getSerializer() { return RecipeSerializer.SHAPELESS_RECIPE; }

    /**
     * Always MISC; Minecraft reads the category field, which decode here ignores.
     */
    @Override
    public CraftingBookCategory category() { return CraftingBookCategory.MISC; }

    @Override
    public PlacementInfo placementInfo() { return PlacementInfo.create(ingredients); }
}
