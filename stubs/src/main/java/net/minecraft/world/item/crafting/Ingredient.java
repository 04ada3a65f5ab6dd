// Stand-in for Minecraft's Ingredient (net.minecraft.world.item.crafting), written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A set of accepted items for one recipe slot. */
public final class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike item) { return new Ingredient(List.of(item.asItem())); }

    public static Ingredient of(ItemLike... items) { return of(Stream.of(items)); }

    /**
     * Any list is accepted unchecked, whereas Minecraft throws for an empty ingredient or one
     * containing air.
     */
    public static Ingredient of(Stream<? extends ItemLike> items) {
        return new Ingredient(items.map(ItemLike::asItem).toList());
    }

    public List<Item> items() { return items; }

    @Override
    public boolean test(ItemStack stack) { return items.contains(stack.getItem()); }
}
