/*
 * Checks behaviour that the mod adds to the game's own code, run in the shared test game on the
 * server side. Each test builds far from the others along z and restores any game rule or guard it
 * changes in a finally block. The sail helper floods water, lays a small plank deck, optionally
 * adds a wall and a loaded campfire, then assembles a ship with a joined driver aboard; several
 * tests start from it. Game rules are flipped through real commands run by command, so the same
 * path as in play is taken.
 */
package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.networking.v1.PayloadRouting;
import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.network.ShipControlPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.feline.CatVariants;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The jobs that rest on the mod's mixins, which the start's game loader has applied (as it has for every test). */
class MixinJobsTest {
    private static ServerLevel level() {
        return TestGame.level();
    }

    /** A plank deck at y=63 on water with the drive at (x, 64, z), assembled by a joined driver. */
    private static ShipEntity sail(int x, int z, String driver, boolean wall, BlockPos campfire) {
        // Water fills y 58 to 62 and the deck lies on it at y 63, three wide and five long. The
        // optional wall closes the deck's south edge two blocks high.
        TestGame.fill(new BlockPos(x - 8, 58, z - 10), new BlockPos(x + 8, 62, z + 10), Blocks.WATER);
        TestGame.fill(new BlockPos(x - 1, 63, z - 2), new BlockPos(x + 1, 63, z + 2), Blocks.OAK_PLANKS);
        if (wall) TestGame.fill(new BlockPos(x - 1, 64, z + 2), new BlockPos(x + 1, 65, z + 2), Blocks.OAK_PLANKS);
        ServerPlayer player = TestGame.join(driver, x + 0.5, 64, z + 1.5);
        // The campfire is placed and given two sugar before assembly, so it goes aboard lit and
        // cooking.
        if (campfire != null) {
            level().setBlockAndUpdate(campfire, Blocks.CAMPFIRE.defaultBlockState());
            CampfireBlockEntity fire = (CampfireBlockEntity) level().getBlockEntity(campfire);
            fire.placeFood(level(), player, new ItemStack(Items.SUGAR));
            fire.placeFood(level(), player, new ItemStack(Items.SUGAR));
        }
        BlockPos drive = new BlockPos(x, 64, z);
        level().setBlockAndUpdate(drive, MagicDriveMod.MAGIC_DRIVE_BLOCK.defaultBlockState());
        return TestGame.assemble(drive, player);
    }

    @Test
    void aFenceBesideTheTopOfASailConnectsToIt() {
        // A plank beam at y 70 with fences east of the two blocks below it, where the sail's top
        // and middle will hang.
        BlockPos beam = new BlockPos(0, 70, 20000);
        level().setBlockAndUpdate(beam, Blocks.OAK_PLANKS.defaultBlockState());
        BlockPos top = beam.below();
        level().setBlockAndUpdate(top.east(), Blocks.OAK_FENCE.defaultBlockState());
        level().setBlockAndUpdate(top.below().east(), Blocks.OAK_FENCE.defaultBlockState());
        ServerPlayer rigger = TestGame.join("rigger", 0.5, 66, 20003.5);
        rigger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MagicDriveMod.SAIL_ITEMS[2]));

        // Used on the beam's bottom face, so the sail hangs down from under the beam.
        MagicDriveMod.SAIL_ITEMS[2].useOn(new UseOnContext(rigger, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(beam), Direction.DOWN, beam, false)));

        assertEquals(SailBlock.Part.TOP, level().getBlockState(top).getValue(SailBlock.PART));
        // The fence beside the sail's top turns to connect west.
        assertTrue(level().getBlockState(top.east()).getValue(FenceBlock.WEST));
        // Beside the middle of the column the fence keeps the game's own rule.
        assertFalse(level().getBlockState(top.below().east()).getValue(FenceBlock.WEST));
    }

    @Test
    void theCannonAndGhastDriveRecipesAreFoundOnlyWithTheirRuleOn() {
        ServerPlayer smith = TestGame.join("smith", 0.5, 64, 21000.5);
        // Slot 0 is the result slot. The iron fills slots 1 to 3 first, so the last ingredient
        // placed makes the menu look up a recipe under the rule as it stands.
        CraftingMenu table = new CraftingMenu(1, smith.getInventory());
        for (int slot = 1; slot <= 3; slot++) table.slots.get(slot).setByPlayer(new ItemStack(Items.IRON_INGOT));
        Runnable placeGunpowder = () -> table.slots.get(5).setByPlayer(new ItemStack(Items.GUNPOWDER));
        CraftingMenu bench = new CraftingMenu(2, smith.getInventory());
        bench.slots.get(1).setByPlayer(new ItemStack(Items.GHAST_TEAR));
        bench.slots.get(2).setByPlayer(new ItemStack(Items.IRON_INGOT));
        Runnable placeSugar = () -> bench.slots.get(3).setByPlayer(new ItemStack(Items.SUGAR));
        try {
            command("gamerule magicdrive:enable_cannons false");
            // The same ingredient is set again after each rule change to make the menu look up the
            // recipe once more.
            placeGunpowder.run();
            assertTrue(table.slots.get(0).getItem().isEmpty());
            command("gamerule magicdrive:enable_cannons true");
            placeGunpowder.run();
            assertEquals(MagicDriveMod.CANNON_ITEM, table.slots.get(0).getItem().getItem());

            command("gamerule magicdrive:enable_airships false");
            placeSugar.run();
            assertTrue(bench.slots.get(0).getItem().isEmpty());
            command("gamerule magicdrive:enable_airships true");
            placeSugar.run();
            assertEquals(MagicDriveMod.GHAST_DRIVE_ITEM, bench.slots.get(0).getItem().getItem());
        } finally {
            // Both rules are left on for later tests, whatever the outcome.
            command("gamerule magicdrive:enable_cannons true");
            command("gamerule magicdrive:enable_airships true");
        }
    }

    @Test
    void withEnableCannonsOffAJoiningPlayersRecipeBookIsNotSentTheCannonRecipe() {
        ResourceKey<Recipe<?>> cannon = ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("magicdrive", "cannon"));
        ResourceKey<Recipe<?>> dye = ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("magicdrive", "sail_bulk_dye"));
        // A new player not yet placed in the world, with a fixed UUID from bytes.
        ServerPlayer booker = new ServerPlayer(TestGame.SERVER, level(), new GameProfile(UUID.nameUUIDFromBytes(new byte[] {21}), "booker"));
        booker.setPos(0.5, 64, 21500.5);
        // Recipes the player unlocked in an earlier session.
        booker.getRecipeBook().add(cannon);
        booker.getRecipeBook().add(dye);
        try {
            command("gamerule magicdrive:enable_cannons false");
            TestGame.SERVER.getPlayerList().placeNewPlayer(booker);
        } finally {
            command("gamerule magicdrive:enable_cannons true");
        }
        // Only the dye recipe was sent: the cannon recipe was held back while the rule was off.
        assertEquals(List.of(dye), booker.getRecipeBook().lastSentRecipes());
    }

    private static void command(String line) {
        TestGame.SERVER.getCommands().performPrefixedCommand(TestGame.SERVER.createCommandSourceStack(), line);
    }

    @Test
    void anExplosionNextToAMovingShipMakesItBeginStopping() {
        // The driver is the ship's first passenger, as assembly seated it.
        ShipEntity ship = sail(0, 22000, "gunner", false, null);
        ServerPlayer gunner = (ServerPlayer) ship.getPassengers().get(0);
        Vec3 start = ship.position();
        PayloadRouting.toServer(gunner, new ShipControlPayload(true, false, false, false));
        TestGame.tick(20);
        // The ship must be moving first; the stopping rule is about a moving ship.
        assertTrue(ship.position().distanceTo(start) > 0.1);

        Vec3 at = ship.position();
        // An explosion ten blocks off leaves the ship sailing, while one at its own position sets
        // it stopping.
        level().explode(null, at.x + 10, at.y, at.z, 2.0f, Level.ExplosionInteraction.NONE);
        assertFalse(ship.isStopping());
        level().explode(null, at.x, at.y, at.z, 2.0f, Level.ExplosionInteraction.NONE);
        assertTrue(ship.isStopping());
    }

    @Test
    void aShipOrAWallBetweenAMobAndAPlayerBlocksTheMobsSight() {
        // The ship stands between the pillager at z+8.5 and the hidden player at z-6.5, so the
        // ship alone blocks that sight line.
        sail(0, 24000, "lookout", true, null);
        Pillager pillager = new Pillager(EntityTypes.PILLAGER, level());
        pillager.setPos(0.5, 64, 24008.5);
        level().addFreshEntity(pillager);
        ServerPlayer hidden = TestGame.join("hidden", 0.5, 64, 23993.5);
        ServerPlayer open = TestGame.join("open", 8.5, 64, 24008.5);
        ServerPlayer walled = TestGame.join("walled", -7.5, 64, 24008.5);
        // A stone column at x = -4 stands between the pillager and the player to the west. The
        // player to the east has nothing between them.
        TestGame.fill(new BlockPos(-4, 63, 24006), new BlockPos(-4, 67, 24010), Blocks.STONE);

        assertFalse(pillager.hasLineOfSight(hidden));
        assertTrue(pillager.hasLineOfSight(open));
        assertFalse(pillager.hasLineOfSight(walled));
    }

    @Test
    void aPlayerLandingOnAShipBarrierKeepsTheFallSpeed() {
        BlockPos barrier = new BlockPos(0, 70, 26000);
        level().setBlockAndUpdate(barrier, ShipBarrierBlock.stateFull(MagicDriveMod.SHIP_BARRIER_BLOCK));
        BlockPos stone = barrier.east(4);
        level().setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // Both players start above a top face at y 71 and are moved to 70.8, below it.
        ServerPlayer onBarrier = TestGame.join("jumper", 0.5, 71.3, 26000.5);
        ServerPlayer onStone = TestGame.join("faller", 4.5, 71.3, 26000.5);

        for (ServerPlayer p : List.of(onBarrier, onStone)) {
            p.setDeltaMovement(0, -0.5, 0);
            // The server puts each player on top of the block at y 71 and on the ground. Only the
            // barrier keeps the downward speed of -0.5; stone zeroes it.
            p.connection.handleMovePlayer(new ServerboundMovePlayerPacket(p.getX(), 70.8, p.getZ(), true));
            assertTrue(p.onGround());
            assertEquals(71.0, p.getY(), 1.0e-6);
        }
        assertEquals(-0.5, onBarrier.getDeltaMovement().y, 1.0e-9);
        assertEquals(0.0, onStone.getDeltaMovement().y, 1.0e-9);
    }

    @Test
    void withTheGuardOnAnEndermanDoesNotTakeGravelButStillTakesDirt() {
        BlockPos at = new BlockPos(0, 64, 28000);
        // A gravel box and a dirt box twenty blocks apart, each with an enderman inside, so each
        // can only reach its own block.
        TestGame.fill(at.offset(-3, 0, -3), at.offset(3, 4, 3), Blocks.GRAVEL);
        TestGame.fill(at.offset(-3, 0, 17), at.offset(3, 4, 23), Blocks.DIRT);
        Enderman inGravel = enderman(at);
        Enderman inDirt = enderman(at.offset(0, 0, 20));
        // The guard is stored per level; it is turned off in finally so later tests see endermen
        // act normally.
        EndermanBlockGuardState guard = EndermanBlockGuardState.get(level());
        guard.setEnabled(true);
        try {
            TestGame.tick(200);
            assertNull(inGravel.getCarriedBlock());
            assertTrue(inDirt.getCarriedBlock() != null && inDirt.getCarriedBlock().is(Blocks.DIRT));
            // With the guard off, the same enderman may pick up gravel, so the guard alone stopped
            // it before.
            guard.setEnabled(false);
            TestGame.tick(200);
            BlockState carried = inGravel.getCarriedBlock();
            assertTrue(carried != null && carried.is(Blocks.GRAVEL));
        } finally {
            guard.setEnabled(false);
        }
    }

    private static Enderman enderman(BlockPos at) {
        Enderman enderman = new Enderman(EntityTypes.ENDERMAN, level());
        enderman.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level().addFreshEntity(enderman);
        return enderman;
    }

    @Test
    void aLitCampfireCarriedOnAShipCatchesUpWhenPutBack() {
        // The campfire spot lies on the deck, so assembly takes the campfire aboard and leaves air
        // behind.
        BlockPos campfire = new BlockPos(1, 64, 29999);
        ShipEntity ship = sail(0, 30000, "cook", false, campfire);
        assertTrue(level().getBlockState(campfire).isAir());
        TestGame.tick(620);
        // The driver gets off after the ship has carried the fire for 620 ticks; 40 more ticks let
        // the ship be put back as blocks.
        ship.getPassengers().get(0).stopRiding();
        TestGame.tick(40);

        assertTrue(ship.isRemoved());
        CampfireBlockEntity fire = (CampfireBlockEntity) level().getBlockEntity(campfire);
        // The two slots with sugar show the same cooking time and the two empty slots stay at 0.
        assertEquals(List.of(595, 595, 0, 0), cookingTimes(fire));
    }

    private static List<Integer> cookingTimes(CampfireBlockEntity fire) {
        // The cooking times are read from the saved tag, whose CookingTimes array holds one entry
        // per slot.
        net.minecraft.nbt.CompoundTag tag = fire.saveWithoutMetadata(level().registryAccess());
        int[] times = tag.getIntArray("CookingTimes").orElseThrow();
        return List.of(times[0], times[1], times[2], times[3]);
    }

    @Test
    void aCatNamedGizmoGetsItsGoalAndTurnsRed() {
        Cat gizmo = new Cat(EntityTypes.CAT, level());
        gizmo.setPos(0.5, 64, 32000.5);
        gizmo.setCustomName(Component.literal("Gizmo"));
        level().addFreshEntity(gizmo);
        Cat tom = new Cat(EntityTypes.CAT, level());
        tom.setPos(4.5, 64, 32000.5);
        tom.setCustomName(Component.literal("Tom"));
        level().addFreshEntity(tom);

        // Two ticks are enough for the name to take effect.
        TestGame.tick(2);

        assertTrue(gizmo.getVariant().is(CatVariants.RED));
        // The cat with a different name keeps the tabby variant, so the change follows the name
        // alone.
        assertTrue(tom.getVariant().is(CatVariants.TABBY));
    }
}
