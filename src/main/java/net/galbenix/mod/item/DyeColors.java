package net.galbenix.mod.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ColorCollection;

/**
 * Reverse lookup from a dye {@link Item} (Items.RED_DYE etc) to its
 * {@link DyeColor}. Built from {@link ColorCollection#zipApply}, which pairs
 * the dye items with the {@link ColorCollection#VALUES} order; the callback
 * populates a local map.
 */
public final class DyeColors {
    private DyeColors() {
    }

    /**
     * Items are single shared instances, so identity lookup is enough. 16 matches the number of
     * dye colors.
     */
    private static final Map<Item, DyeColor> BY_ITEM = new IdentityHashMap<>(16);

    static {
        ColorCollection.zipApply(
                Items.DYE,
                ColorCollection.VALUES,
                BY_ITEM::put);
    }

    /**
     * Returns null for any item that is not a dye.
     */
    public static DyeColor of(Item item) {
        return BY_ITEM.get(item);
    }
}
