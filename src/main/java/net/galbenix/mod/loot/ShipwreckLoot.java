/*
 * Adds two extra single-roll pools to the built-in shipwreck treasure loot table through a
 * loot-table modify listener. One pool gives a skull banner pattern at a 10% chance and the other
 * a written book at a 20% chance. The book's content is built by notesBook from the constant
 * title, author and page strings. register must run for the listener to exist, and it logs both
 * chances when it does.
 */
package net.galbenix.mod.loot;

import java.util.List;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetComponentsFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.galbenix.mod.MagicDriveMod;

/**
 * Adds two extra pools to the built-in shipwreck treasure loot table: a
 * skull banner pattern and a "Shipwright's Notes" book explaining how
 * ships work.
 *
 * <p>The existing pools of {@code shipwreck_treasure} stay untouched; the
 * two new pools roll once each on top of them.
 */
public final class ShipwreckLoot {

    /** ~10% per shipwreck treasure chest. */
    private static final float SKULL_PATTERN_CHANCE = 0.10f;
    /** ~20% per shipwreck treasure chest. */
    private static final float NOTES_BOOK_CHANCE = 0.20f;

    /**
     * The title is wrapped with Filterable.passThrough in notesBook, while the author is passed as
     * a plain string.
     */
    private static final String BOOK_TITLE = "Shipwright's Notes";
    private static final String BOOK_AUTHOR = "A Drowned Shipwright";
    /**
     * Each list element becomes one book page, and \n breaks lines within a page; the portal text
     * runs mid-sentence from one page into the next, so the order of these entries matters.
     */
    private static final List<String> BOOK_PAGES = List.of(
        "Lay a hull of\nordinary blocks.\n"
      + "Place a Ship Helm.\n"
      + "Right-click it and\n"
      + "the blocks come\n"
      + "alive beneath you.\n"
      + "\n"
      + "Lighter than water\n"
      + "floats. Heavier\n"
      + "sinks. Read on.",

        "Hull weight\n"
      + "\n"
      + "Water = 1.0. Keep\n"
      + "your hull under it\n"
      + "to float.\n"
      + "\n"
      + "wool/pane: .1\n"
      + "slab/door: .2\n"
      + "plank/log: .4\n"
      + "stone/dirt: 2\n"
      + "iron: 8\n"
      + "gold: 20\n"
      + "Hollow rooms ride\n"
      + "you up higher.",

        "Sails & speed\n"
      + "More sail = more\n"
      + "speed. It scales\n"
      + "with sail against\n"
      + "weight, capped by\n"
      + "hull length.\n"
      + "\n"
      + "A 5-long hull tops\n"
      + "out at 5 b/s, no\n"
      + "matter how many\n"
      + "sails you fly.\n"
      + "\n"
      + "Max 14 b/s water,\n"
      + "9 b/s lava.",

        "Icebreaker bow\n"
      + "\n"
      + "To sail frozen\n"
      + "seas, cap the bow\n"
      + "with iron blocks.\n"
      + "\n"
      + "Iron must cover\n"
      + "the bow on two\n"
      + "rows: the water-\n"
      + "line and the row\n"
      + "just below.\n"
      + "\n"
      + "Thin ice then\n"
      + "splits as you go.",

        "Airships\n"
      + "\n"
      + "A lit campfire in\n"
      + "a sealed wool\n"
      + "shell lifts off -\n"
      + "keep one hole over\n"
      + "the fire.\n"
      + "\n"
      + "More balloon, more\n"
      + "lift: about 1/4 a\n"
      + "block per cell.\n"
      + "\n"
      + "Ghast drives push\n"
      + "you to 10 b/s.",

        "Airman's tips\n"
      + "\n"
      + "Drop is a flat 5\n"
      + "per second - your\n"
      + "fast way down.\n"
      + "\n"
      + "Wool airship feet\n"
      + "burn in lava. Use\n"
      + "vine feet for\n"
      + "Nether work.\n"
      + "\n"
      + "Fair winds.",

        "Lava sailing\n"
      + "Lava may be sailed,\n"
      + "twice as dense as\n"
      + "water, so it\n"
      + "carries more.\n"
      + "\n"
      + "Beware fire: the\n"
      + "helm and any wood\n"
      + "must sit clear of\n"
      + "the lava.\n"
      + "\n"
      + "Build from nether\n"
      + "vine and wood, or\n"
      + "glass and stone.",

        "Portals\n"
      + "\n"
      + "The brave, by dark\n"
      + "arts, may take a\n"
      + "ship of air or sea\n"
      + "through a portal.\n"
      + "\n"
      + "To pass a craft of\n"
      + "water, line the\n"
      + "portal with sand\n"
      + "on either side,",

        "to keep the water\n"
      + "or lava out. Then\n"
      + "ignite the portal,\n"
      + "and remove the\n"
      + "sand."
    );

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ShipwreckLoot() {}

    /** Wire the loot modifier. Called once at mod init. */
    public static void register() {
        // The listener fires for every loot table that loads; key names the table and source tells
        // whether it came from built-in data or a datapack.
        LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
            // Only mutate built-in tables; datapack-provided tables are left alone.
            if (!source.isBuiltin()) return;
            // Every other table is returned untouched, so only shipwreck_treasure gains the pools
            // below.
            if (!BuiltInLootTables.SHIPWRECK_TREASURE.equals(key)) return;

            // The chance condition gates the whole pool, and each pool rolls independently, so a
            // chest gets the pattern in about 10% of cases and both items in about 0.10 × 0.20 =
            // 2% of cases.
            tableBuilder.withPool(LootPool.lootPool()
                .setRolls(ConstantValue.exactly(1))
                .add(LootItem.lootTableItem(Items.SKULL_BANNER_PATTERN))
                .when(LootItemRandomChanceCondition.randomChance(SKULL_PATTERN_CHANCE)));

            // notesBook() runs when the table is modified, not once per chest, so every generated
            // copy of the book carries the same content.
            tableBuilder.withPool(LootPool.lootPool()
                .setRolls(ConstantValue.exactly(1))
                .add(LootItem.lootTableItem(Items.WRITTEN_BOOK)
                    .apply(SetComponentsFunction.setComponent(
                        DataComponents.WRITTEN_BOOK_CONTENT, notesBook())))
                .when(LootItemRandomChanceCondition.randomChance(NOTES_BOOK_CHANCE)));
        });
        // The chances are logged as percentages by scaling the fractions by 100, so 0.10 is shown
        // as 10.
        MagicDriveMod.LOGGER.info("Shipwreck treasure loot: skull banner pattern @ {}%, Shipwright's Notes @ {}%",
            SKULL_PATTERN_CHANCE * 100f, NOTES_BOOK_CHANCE * 100f);
    }

    /**
     * The 0 and true fill the record's generation and resolved fields, after the title, author and
     * page list.
     */
    private static WrittenBookContent notesBook() {
        // Each page string is turned into a literal text component with no filtered variant, and
        // stream order keeps the page order.
        List<Filterable<Component>> pages = BOOK_PAGES.stream()
            .map(text -> Filterable.passThrough(Component.literal(text)))
            .toList();
        return new WrittenBookContent(Filterable.passThrough(BOOK_TITLE),
            BOOK_AUTHOR, 0, pages, true);
    }
}
