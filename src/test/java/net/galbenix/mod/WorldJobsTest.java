/*
 * Exercises mod content that lives in recipes, loot tables and commands. Crafting results are read
 * from a crafting menu filled slot by slot. The shipwreck loot tables are rolled with a fixed
 * seed. The /wind commands run as the server console, and their feedback is collected as text.
 * Tests that change the wind put it back in finally, since wind settings outlive a single test.
 */
package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.galbenix.mod.entity.FlagBodyEntity;
import net.galbenix.mod.item.WoolBlockItem;
import net.galbenix.mod.wind.WindState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Recipes, shipwreck loot, the /wind command and the wind turning flags. */
class WorldJobsTest {
    /** This class builds at x = 1000 * test, z = Z. */
    private static final int Z = 40000;

    /** A crafting table's menu with the given items in grid slots 1.., as a player fills it; returns the result. */
    private static ItemStack craft(String player, int test, Item... grid) {
        // Each call joins a new player, so callers pass distinct names; slot 0 holds the result
        // and the grid starts at slot 1, filled row by row from the top left.
        CraftingMenu table = new CraftingMenu(1, TestGame.join(player, test * 1000 + 0.5, 64, Z).getInventory());
        // setByPlayer is the path a player's click takes, and it makes the menu recompute its
        // result slot.
        for (int i = 0; i < grid.length; i++) table.slots.get(i + 1).setByPlayer(new ItemStack(grid[i]));
        // An empty stack means no recipe matched.
        return table.slots.get(0).getItem();
    }

    /** Runs a typed console command; returns its feedback lines. */
    private static List<String> command(String line) {
        // A console source; performPrefixedCommand accepts the line with its leading slash.
        CommandSourceStack source = TestGame.SERVER.createCommandSourceStack();
        TestGame.SERVER.getCommands().performPrefixedCommand(source, line);
        List<String> out = new ArrayList<>();
        for (Component c : source.successes()) out.add(c.getString());
        // Failures come after successes, each marked FAIL.
        for (Component c : source.failures()) out.add("FAIL " + c.getString());
        return out;
    }

    @Test
    void sailsWithAsManyDyesOfOneColourCraftIntoThatManyDyedSails() {
        // Two sails and two red dyes in one grid give two red sails of the same kind.
        Item sail = MagicDriveMod.SAIL_ITEMS[2];
        ItemStack out = craft("dyer1", 1, sail, sail, Items.RED_DYE, Items.RED_DYE);
        assertEquals(sail, out.getItem());
        assertEquals(2, out.getCount());
        assertEquals(DyeColor.RED, WoolBlockItem.readColor(out));

        // Refused: more dyes than sails, two dye colours, two kinds of sail.
        assertTrue(craft("dyer2", 1, sail, Items.RED_DYE, Items.RED_DYE).isEmpty());
        assertTrue(craft("dyer3", 1, sail, sail, Items.RED_DYE, Items.DYE.pick(DyeColor.BLUE)).isEmpty());
        assertTrue(craft("dyer4", 1, sail, MagicDriveMod.SAIL_ITEMS[3], Items.RED_DYE, Items.RED_DYE).isEmpty());
    }

    @Test
    void aStickAndABannerCraftIntoAFlagOfTheBannersColour() {
        // The stick goes in the top-left slot and the banner in the top-middle slot.
        ItemStack flag = craft("flagmaker1", 2, Items.STICK, Items.BANNER.pick(DyeColor.LIME));
        assertEquals(MagicDriveMod.FLAG_ITEM, flag.getItem());
        // The banner's colour carries over to the flag as its base colour.
        assertEquals(DyeColor.LIME, flag.get(DataComponents.BASE_COLOR));

        // Refused: two sticks, or a stick alone.
        assertTrue(craft("flagmaker2", 2, Items.STICK, Items.STICK, Items.BANNER.pick(DyeColor.LIME)).isEmpty());
        assertTrue(craft("flagmaker3", 2, Items.STICK).isEmpty());
    }

    @Test
    void theShipwreckTreasureTableAloneGainsThePatternAndTheNotesBook() {
        LootTable treasure = TestGame.SERVER.getLootTable(BuiltInLootTables.SHIPWRECK_TREASURE);
        // The fixed seed makes the 200 rolls come out the same on every run.
        RandomSource random = RandomSource.create(7);
        List<ItemStack> loot = new ArrayList<>();
        for (int chest = 0; chest < 200; chest++) loot.addAll(treasure.getRandomItems(random));

        long patterns = loot.stream().filter(s -> s.is(Items.SKULL_BANNER_PATTERN)).count();
        List<ItemStack> books = loot.stream().filter(s -> s.is(Items.WRITTEN_BOOK)).toList();
        // Every rolled item is either the pattern or the book, so the table yields nothing else in
        // this run.
        assertEquals(loot.size(), patterns + books.size());
        // About 10% and 20% of 200 chests.
        assertTrue(patterns > 5 && patterns < 40, "patterns: " + patterns);
        assertTrue(books.size() > 20 && books.size() < 60, "books: " + books.size());
        // Only the first book is checked for its title and its nine pages.
        assertEquals("Shipwright's Notes", books.get(0).get(DataComponents.WRITTEN_BOOK_CONTENT).title().raw());
        assertEquals(9, books.get(0).get(DataComponents.WRITTEN_BOOK_CONTENT).pages().size());

        LootTable supply = TestGame.SERVER.getLootTable(BuiltInLootTables.SHIPWRECK_SUPPLY);
        // One roll of the supply table with the same random yields nothing.
        assertTrue(supply.getRandomItems(random).isEmpty());
    }

    @Test
    void windSpeedIsSetThroughTheCommandWithinZeroToFive() {
        // Saved first and restored in finally, because the base speed outlives this test.
        float before = WindState.getBaseSpeed();
        try {
            // The reply prints the speed with two decimals.
            assertEquals(List.of("Wind base speed set to 2.00 b/s."), command("/wind speed 2"));
            assertEquals(2.0f, WindState.getBaseSpeed());

            List<String> refused = command("/wind speed 6");
            assertEquals(1, refused.size());
            assertTrue(refused.get(0).startsWith("FAIL "), refused.get(0));
            // Six is out of range: the command fails with one line, and the speed stays at 2.
            assertEquals(2.0f, WindState.getBaseSpeed());
        } finally {
            WindState.setBaseSpeed(before);
        }
    }

    @Test
    void aServerTickTurnsALoadedFlagBodyToTheWind() {
        // The flag is planted on top of a fence by a player two and a half blocks north of it.
        BlockPos fence = new BlockPos(5000, 64, Z);
        TestGame.level().setBlockAndUpdate(fence, Blocks.OAK_FENCE.defaultBlockState());
        ServerPlayer herald = TestGame.join("windHerald", 5000.5, 65, Z - 2.5);
        ItemStack flag = new ItemStack(MagicDriveMod.FLAG_ITEM);
        herald.setItemInHand(InteractionHand.MAIN_HAND, flag);
        // useOn with a hit on the fence's top face places the flag, and the body entity is then
        // looked up around the block above.
        flag.getItem().useOn(new UseOnContext(herald, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(fence), Direction.UP, fence, false)));
        FlagBodyEntity body = TestGame.level().getEntitiesOfClass(FlagBodyEntity.class, new AABB(fence.above()).inflate(1)).get(0);
        try {
            // Freezing first stops the wind from moving by itself, so the only change is the
            // direction set next.
            command("/wind freeze");
            command("/wind direction 123");
            // The body has not turned yet.
            assertTrue(body.getYawDegrees() != 123f);

            // The flags are turned at least once a second.
            TestGame.tick(21);
            // Twenty-one ticks are more than one second, so at least one turn has happened.
            assertEquals(123f, body.getYawDegrees());
        } finally {
            // Thawed in finally so the wind moves again for the other tests.
            command("/wind thaw");
        }
    }
}
