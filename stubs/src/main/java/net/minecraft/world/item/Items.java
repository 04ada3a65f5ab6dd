// Stand-in for Minecraft's Items (net.minecraft.world.item), written from the mod's callers.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ColorCollection;

/** The vanilla items the mod names; each registers itself under its minecraft: id. */
public final class Items {
    private Items() {}

    /**
     * Every item here is built as a plain Item, though in Minecraft air, lead, carved pumpkin,
     * crafting table, fire charge, flint and steel, trident and written book have their own item
     * classes or are block items, so their own use and placing behaviour is absent.
     */
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item SUGAR = register("sugar", Item::new, new Item.Properties());
    public static final Item GUNPOWDER = register("gunpowder", Item::new, new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item LEAD = register("lead", Item::new, new Item.Properties());
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin", Item::new, new Item.Properties());
    public static final Item GHAST_TEAR = register("ghast_tear", Item::new, new Item.Properties());
    public static final Item WHITE_WOOL = register("white_wool",
            p -> new BlockItem(Blocks.WOOL.pick(DyeColor.WHITE), p), new Item.Properties());
    public static final Item CRAFTING_TABLE = register("crafting_table", Item::new, new Item.Properties());
    public static final Item ELYTRA = register("elytra", Item::new, new Item.Properties().durability(432));
    public static final Item FIRE_CHARGE = register("fire_charge", Item::new, new Item.Properties());
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", Item::new, new Item.Properties().durability(64));
    public static final Item TRIDENT = register("trident", Item::new, new Item.Properties().durability(250));
    public static final Item WRITTEN_BOOK = register("written_book", Item::new, new Item.Properties().stacksTo(16));
    public static final Item SKULL_BANNER_PATTERN =
            register("skull_banner_pattern", Item::new, new Item.Properties().stacksTo(1));

    public static final ColorCollection<Item> DYE = ColorCollection.create(
            color -> register(color.getName() + "_dye", p -> new DyeItem(color, p), new Item.Properties()));
    public static final Item RED_DYE = DYE.pick(DyeColor.RED);

    public static final ColorCollection<Item> BANNER = ColorCollection.create(color -> {
        Item banner = register(color.getName() + "_banner", p -> new BannerItem(color, p),
                new Item.Properties().stacksTo(16));
        // Banners join the banners tag in code here, whereas Minecraft fills item tags from data
        // pack tag files.
        BuiltInRegistries.ITEM.addToTag(ItemTags.BANNERS, banner);
        return banner;
    });

    private static Item register(String path, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
