/*
 * Tests that the mod cancels lava and hot-floor damage for a lava ship's rider and for players
 * inside its hull box. It also checks that a wooden hull left in lava is removed, that an elytra
 * riptide launch is halved once and puts tridents on cooldown in rain, and that seat offsets and
 * leash snaps reach clients as payloads. Each test builds at its own x, 1000 apart, around z = Z,
 * so ships and players from different tests never meet. Payloads are read back from each player's
 * recorded connection through received.
 */
package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.network.LeashSnapPayload;
import net.galbenix.mod.network.PassengerOffsetPayload;
import net.galbenix.mod.ship.ShipMode;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Guards (lava damage, elytra riptide) and the seat and leash-snap payloads sent to clients. */
class ShipGuardsTest {
    /** This class builds at x = 1000 * test, z around Z. */
    private static final int Z = -50000;

    /**
     * Keeps only payloads of the given type, in the order they were sent; nothing is cleared
     * between calls, so each call sees everything sent since the player joined or since the list
     * was last cleared.
     */
    private static <T extends CustomPacketPayload> List<T> received(ServerPlayer player, Class<T> type) {
        return player.connection.sentPayloads.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void lavaDamageIsCancelledForRidersAndPlayersInsideALavaShipHull() {
        int x = 1000;
        ServerLevel level = TestGame.level();
        ServerPlayer captain = TestGame.join("lavaCaptain", x + 0.5, 64, Z + 1.5);
        ShipEntity ship = TestGame.assemble(TestGame.hull(level, x, Z, Blocks.LAVA, Blocks.STONE), captain);
        // The lava-filled stone hull must assemble in LAVA mode, the mode whose damage guard the
        // rest of this test exercises.
        assertEquals(ShipMode.LAVA, ship.getShipMode());
        // Joined after assembly, so this player is not seated on the ship but stands within its
        // hull box.
        ServerPlayer inHull = TestGame.join("lavaStowaway", x + 1.5, 64, Z - 1.5);
        ServerPlayer outside = TestGame.join("lavaSwimmer", x + 6.5, 62, Z + 0.5);

        // Lava and hot floor are cancelled for the rider (the game's lava source has no position).
        assertFalse(captain.hurtServer(level, level.damageSources().lava(), 4));
        assertFalse(captain.hurtServer(level, level.damageSources().hotFloor(), 1));
        // Neither the lava hit nor the hot-floor hit took any health, so the rider is still at the
        // full 20.
        assertEquals(20.0f, captain.getHealth());
        // A non-passenger player inside the hull box is guarded too, one outside it is not.
        assertFalse(inHull.hurtServer(level, level.damageSources().lava(), 4));
        // At x + 6.5 this swimmer is beyond the hull box, so the full 4 damage lands: 20 - 4 = 16.
        assertTrue(outside.hurtServer(level, level.damageSources().lava(), 4));
        assertEquals(16.0f, outside.getHealth());
        // Lava coming from above the ship's surface, and other damage, still hurt the rider.
        double surface = ship.getFluidSurfaceY();
        // A lava source placed half a block above the fluid surface counts as lava from above, so
        // it is not cancelled.
        assertTrue(captain.hurtServer(level, new DamageSource(DamageTypes.LAVA, new Vec3(x, surface + 0.5, Z)), 2));
        assertTrue(captain.hurtServer(level, level.damageSources().source(DamageTypes.IN_FIRE), 1));
        // The positioned lava hit (2) and the fire hit (1) both land: 20 - 2 - 1 = 17.
        assertEquals(17.0f, captain.getHealth());
    }

    @Test
    void aWoodenShipKeptInLavaStopsAndIsSetDown() {
        int x = 5000;
        ServerPlayer captain = TestGame.join("lavaSailor", x + 0.5, 64, Z + 1.5);
        ShipEntity ship = TestGame.assemble(TestGame.hull(TestGame.level(), x, Z, Blocks.LAVA, Blocks.OAK_PLANKS), captain);
        // Only removal is checked after 150 ticks, not where the oak blocks were set down.
        TestGame.tick(150);
        assertTrue(ship.isRemoved());
    }

    @Test
    void aRiptideLaunchWithElytraIsHalvedOnceAndPutsTridentsOnCooldownInRain() {
        ServerLevel level = TestGame.level();
        ServerPlayer flyer = TestGame.join("riptider", 2000.5, 80, Z + 0.5);
        flyer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        // Starts rain for 6000 ticks with no thunder, because the trident cooldown is only applied
        // in rain.
        level.setWeatherParameters(0, 6000, true, false);
        try {
            // What a riptide trident leaves on its thrower: the spin and the launch push.
            flyer.setAutoSpinAttack(true);
            flyer.setDeltaMovement(new Vec3(0, 2, 4));
            TestGame.tick(1);
            // One tick halves the launch push from (0, 2, 4) to (0, 1, 2).
            assertEquals(new Vec3(0, 1, 2), flyer.getDeltaMovement());
            assertTrue(flyer.getCooldowns().isOnCooldown(new ItemStack(Items.TRIDENT)));
            // Only the launch tick is handled: the spin going on is left alone.
            TestGame.tick(1);
            // A second tick while still spinning leaves (0, 1, 2) unchanged, which proves the
            // halving happens only once.
            assertEquals(new Vec3(0, 1, 2), flyer.getDeltaMovement());
        } finally {
            // Clears the rain again, because the level is shared with the other tests.
            level.setWeatherParameters(6000, 0, false, false);
        }
    }

    @Test
    void seatedPassengersOffsetsAreSentToClientsAtBoardingAndEvery40Ticks() {
        int x = 3000;
        BlockPos drive = TestGame.hull(x, Z);
        ServerPlayer onlooker = TestGame.join("seatOnlooker", x + 12.5, 70, Z + 0.5);
        ServerPlayer captain = TestGame.join("seatCaptain", x + 0.5, 64, Z + 1.5);
        ServerPlayer mate = TestGame.join("seatMate", x - 0.5, 64, Z - 0.5);
        ShipEntity ship = TestGame.assemble(drive, captain);
        assertEquals(ship, mate.getVehicle());

        // The x and z offsets of -1 match the mate's standing spot at x - 0.5, Z - 0.5, one block
        // west and one block north of the drive column.
        PassengerOffsetPayload seat = new PassengerOffsetPayload(ship.getId(), mate.getId(), -1, 0, -1);
        assertTrue(received(onlooker, PassengerOffsetPayload.class).contains(seat));
        assertTrue(received(mate, PassengerOffsetPayload.class).contains(seat));
        // The onlooker, 12 blocks away, also receives the captain's seat, not only the mate's.
        assertTrue(received(onlooker, PassengerOffsetPayload.class).stream()
            .anyMatch(p -> p.passengerEntityId() == captain.getId()));

        // Clearing the list first means the next check can only pass on a resend during the
        // following 40 ticks.
        onlooker.connection.sentPayloads.clear();
        TestGame.tick(40);
        assertTrue(received(onlooker, PassengerOffsetPayload.class).contains(seat));
    }

    @Test
    void aTowedMobDyingSendsALeashSnapOnce() {
        int x = 4000;
        ServerLevel level = TestGame.level();
        BlockPos drive = TestGame.hull(x, Z);
        // A mob standing on the deck is towed with the ship.
        Pillager mob = new Pillager(EntityTypes.PILLAGER, level);
        mob.setPos(x + 1.5, 64, Z - 1.5);
        level.addFreshEntity(mob);
        ServerPlayer onlooker = TestGame.join("towOnlooker", x + 12.5, 70, Z + 0.5);
        ShipEntity ship = TestGame.assemble(drive, TestGame.join("towCaptain", x + 0.5, 64, Z + 1.5));
        assertTrue(ship.isTowedMob(mob.getUUID()));

        // 100 damage is more than a pillager's health, so the mob dies.
        mob.hurtServer(level, level.damageSources().source(DamageTypes.MOB_ATTACK), 100);
        TestGame.tick(5);

        // Comparing with List.of requires exactly one snap payload, for this ship and this mob.
        assertEquals(List.of(new LeashSnapPayload(ship.getId(), mob.getId())), received(onlooker, LeashSnapPayload.class));
        // Death also removes the mob from the ship's tow list.
        assertFalse(ship.isTowedMob(mob.getUUID()));
    }
}
