/*
 * Tests ship assembly from a drive block, including refusals for the block budget, for a world
 * that rejects the ship entity and for disabled airships. It then checks that only the driver's
 * control payloads move the ship, that a ship stops at a stone wall, that disassembly snaps to the
 * nearest quarter turn with a turned capture box, that deck walkers turn with the ship, and that
 * airships assemble and land. Each test builds at its own x around z = Z and finds its ship with
 * shipsNear. Game rules changed for a test are restored in a finally block because the level is
 * shared.
 */
package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadRouting;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.block.MagicDriveBlock;
import net.galbenix.mod.block.MagicDriveBlockEntity;
import net.galbenix.mod.ship.ShipAssembler;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.entity.BlimpEntity;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.network.ShipControlPayload;
import net.galbenix.mod.network.EngageReadoutPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Ships: assembly at the drive, piloting by the driver, collisions, disassembly, airships. */
class ShipJobsTest {
    /** This class builds at x = 1000 * test, z around Z. */
    private static final int Z = -20000;

    /**
     * Searches a box reaching 20 blocks from pos on every side; tests sit 1000 blocks apart, so
     * only the test's own ship can be found.
     */
    private static List<ShipEntity> shipsNear(BlockPos pos) {
        return TestGame.level().getEntitiesOfClass(ShipEntity.class, new AABB(pos).inflate(20));
    }

    /** The lines of the engage readout the player's client was sent. */
    private static List<String> readout(ServerPlayer player) {
        // Takes the lines of the first EngageReadoutPayload sent to the player; orElseThrow fails
        // the test if assembly sent none.
        return player.connection.sentPayloads.stream().filter(p -> p instanceof EngageReadoutPayload)
            .map(p -> ((EngageReadoutPayload) p).lines()).findFirst().orElseThrow();
    }

    @Test
    void emptyHandUseOnTheDriveAssemblesAShipWithThePlayerAsDriver() {
        BlockPos drive = TestGame.hull(1000, Z);
        ServerPlayer player = TestGame.join("captain1", 1000.5, 64, Z + 1.5);

        assertEquals(InteractionResult.SUCCESS, TestGame.use(TestGame.level(), drive, player));

        List<ShipEntity> ships = shipsNear(drive);
        assertEquals(1, ships.size());
        ShipEntity ship = ships.get(0);
        // TestGame.hull yields 17 ship blocks, so a change to that builder or to what assembly
        // captures changes this count.
        assertEquals(17, ship.getShipBlocks().size());
        assertEquals(player.getUUID(), ship.getDriverUuid());
        assertTrue(ship.isDriverPresent());
        // The drive block itself is lifted into the ship, leaving air at its former position.
        assertTrue(TestGame.level().getBlockState(drive).isAir());
        List<String> readout = readout(player);
        assertEquals("Sailing ship ENGAGED — heading NORTH", readout.get(0));
        assertTrue(readout.get(2).startsWith("1 sail (1:"), readout.get(2));
    }

    @Test
    void aHullOverTheBlockBudgetIsRefusedInChat() {
        BlockPos drive = TestGame.hull(2000, Z);
        ServerPlayer player = TestGame.join("captain2", 2000.5, 64, Z + 1.5);
        // A budget of 10 is below the hull's 17 blocks, so assembly must be refused.
        TestGame.level().getGameRules().set(MagicDriveMod.MAX_SHIP_BLOCKS, 10);
        try {
            TestGame.use(TestGame.level(), drive, player);
        } finally {
            // Restores the default budget even if use throws.
            TestGame.level().getGameRules().set(MagicDriveMod.MAX_SHIP_BLOCKS, ShipAssembler.DEFAULT_MAX_BLOCK_COUNT);
        }
        assertTrue(shipsNear(drive).isEmpty());
        assertTrue(player.lastSystemMessage().contains("exceeds 10-block budget"), player.lastSystemMessage());
        // A refused assembly leaves the drive block in place.
        assertTrue(TestGame.level().getBlockState(drive).is(MagicDriveMod.MAGIC_DRIVE_BLOCK));
    }

    @Test
    void aShipTheWorldRefusesLeavesItsHullStanding() {
        // A level that refuses every ShipEntity; because && short-circuits, other entities still
        // go through the normal spawn.
        ServerLevel refusing = new ServerLevel(new MinecraftServer(), Level.OVERWORLD) {
            @Override
            public boolean addFreshEntity(Entity entity) {
                // Returns false for ships, which is the refusal the assembler must react to.
                return !(entity instanceof ShipEntity) && super.addFreshEntity(entity);
            }
        };
        BlockPos drive = TestGame.hull(refusing, 2500, Z, Blocks.WATER, Blocks.OAK_PLANKS);
        TestGame.use(refusing, drive, TestGame.join("captain25", 2500.5, 64, Z + 1.5));

        // The drive, the planks beneath it and the sail two blocks south all remain standing.
        assertTrue(refusing.getBlockState(drive).is(MagicDriveMod.MAGIC_DRIVE_BLOCK));
        assertTrue(refusing.getBlockState(drive.below()).is(Blocks.OAK_PLANKS));
        assertTrue(refusing.getBlockState(drive.offset(0, 0, 2)).is(MagicDriveMod.SAIL_BLOCK));
    }

    @Test
    void onlyTheDriversControlInputMovesTheShip() {
        BlockPos drive = TestGame.hull(3000, Z);
        ServerPlayer captain = TestGame.join("captain3", 3000.5, 64, Z + 1.5);
        ServerPlayer mate = TestGame.join("mate3", 2999.5, 64, Z - 0.5);
        TestGame.use(TestGame.level(), drive, captain);
        ShipEntity ship = shipsNear(drive).get(0);
        assertEquals(ship, mate.getVehicle());
        double z0 = ship.getZ();

        // The mate rides as a passenger, but his forward input is ignored, so z must not move at
        // all.
        PayloadRouting.toServer(mate, new ShipControlPayload(true, false, false, false));
        TestGame.tick(20);
        assertEquals(z0, ship.getZ(), 1e-9);

        PayloadRouting.toServer(captain, new ShipControlPayload(true, false, false, false));
        TestGame.tick(20);
        // Forward means north, that is decreasing z, by more than 0.2 blocks over 20 ticks.
        assertTrue(ship.getZ() < z0 - 0.2, "moved north: " + (z0 - ship.getZ()));
        // Moving straight north must leave x exactly as it was.
        assertEquals(3000.5, ship.getX(), 1e-6);
    }

    @Test
    void aShipDrivenIntoAStoneWallStopsWithAMessage() {
        BlockPos drive = TestGame.hull(4000, Z);
        // A stone wall across the path, spanning x 3996 to 4004 and y 58 to 67, in row Z - 8.
        TestGame.fill(new BlockPos(3996, 58, Z - 8), new BlockPos(4004, 67, Z - 8), Blocks.STONE);
        ServerPlayer captain = TestGame.join("captain4", 4000.5, 64, Z + 1.5);
        TestGame.use(TestGame.level(), drive, captain);
        ShipEntity ship = shipsNear(drive).get(0);

        PayloadRouting.toServer(captain, new ShipControlPayload(true, false, false, false));
        TestGame.tick(200);

        // Stopped short of the wall: the bow (2 blocks ahead of the origin) stays out of row z=-8.
        double z = ship.getZ();
        // With the bow 2.5 blocks north of the ship's z, this requires z > Z - 5.5.
        assertTrue(z - 2.5 > Z - 8, "bow at " + (z - 2.5));
        // Held against the wall with the forward key down: it may creep less than a hundredth of a
        // block (a tick scales with real time), but sails no further.
        TestGame.tick(20);
        assertEquals(z, ship.getZ(), 0.01);
        assertTrue(TestGame.level().getBlockState(new BlockPos(4000, 64, Z - 8)).is(Blocks.STONE));
        String message = captain.overlayMessages.get(0).getString();
        // The overlay message is the collision key followed by its arguments, the block name and
        // then the coordinates, with the wall's z last.
        assertTrue(message.startsWith("magicdrive.collision.sailing_ship[block.minecraft.stone, "), message);
        assertTrue(message.endsWith(", " + (Z - 8) + "]"), message);
    }

    @Test
    void theDriverDismountingPutsTheBlocksBackTurnedToTheNearestQuarter() {
        BlockPos drive = TestGame.hull(5000, Z);
        ServerPlayer captain = TestGame.join("captain5", 5000.5, 64, Z + 1.5);
        TestGame.use(TestGame.level(), drive, captain);
        ShipEntity ship = shipsNear(drive).get(0);

        // About 54 degrees of left turn in place: the blocks go back a quarter turn round, bow west.
        PayloadRouting.toServer(captain, new ShipControlPayload(false, false, true, false));
        TestGame.tick(30);
        PayloadRouting.toServer(captain, new ShipControlPayload(false, false, false, false));
        // The driver dismounting triggers disassembly, which the following 30 ticks let finish.
        captain.stopRiding();
        TestGame.tick(30);

        assertTrue(ship.isRemoved());
        BlockPos origin = BlockPos.containing(ship.getX(), ship.getY(), ship.getZ());
        BlockState placedDrive = TestGame.level().getBlockState(origin);
        assertTrue(placedDrive.is(MagicDriveMod.MAGIC_DRIVE_BLOCK), placedDrive.toString());
        // A left turn from north rounds to a quarter turn, so the drive now faces west.
        assertEquals(Direction.WEST, placedDrive.getValue(MagicDriveBlock.FACING));
        // The drive's capture area turned with it: 64 blocks fore and aft run east-west now.
        MagicDriveBlockEntity placedEntity = (MagicDriveBlockEntity) TestGame.level().getBlockEntity(origin);
        assertEquals(origin.offset(64, 48, 36), placedEntity.getBoundingBoxMax());
        // The 3-wide, 5-long deck now runs east-west.
        for (int dx = -2; dx <= 2; dx++) {
            // The deck is 5 blocks long along x at one block below the origin.
            assertTrue(TestGame.level().getBlockState(origin.offset(dx, -1, 0)).is(Blocks.OAK_PLANKS));
        }
        // The old north-south line of the deck, two blocks south of the origin, holds no plank any
        // more.
        assertFalse(TestGame.level().getBlockState(origin.offset(0, -1, 2)).is(Blocks.OAK_PLANKS));
    }

    @Test
    void deckWalkersTurnWithAShipOrAnAirshipTurningOnTheSpot() {
        for (int x : new int[] {8000, 9000}) {
            // The first pass tests a sailing hull with its deck at y 64; the second tests an
            // airship built at y 100, whose helm level is 102.
            int y = x == 8000 ? 64 : 102, z = Z;
            BlockPos drive = x == 8000 ? TestGame.hull(x, z) : airship(x, 100, z);
            ServerPlayer captain = TestGame.join("turner" + x, x + 1.5, y, z + 1.5);
            ServerPlayer mate = TestGame.join("mate" + x, x - 0.5, y, z - 0.5);
            ShipEntity ship = TestGame.assemble(drive, captain);
            // Dismounting makes the mate a deck walker instead of a seated passenger; the 5 ticks
            // let him settle on the deck.
            mate.stopRiding();
            TestGame.tick(5);
            Vec3 local = ship.worldToShipLocal(mate.position());

            PayloadRouting.toServer(captain, new ShipControlPayload(false, false, true, false));
            TestGame.tick(20);

            // The ship must have turned more than 20 degrees from north, whichever way.
            assertTrue(Math.abs(Mth.wrapDegrees(ship.getYRot())) > 20, "turned " + ship.getYRot());
            Vec3 now = ship.worldToShipLocal(mate.position());
            // The walker's position in ship-local x and z stays within 0.1 block, so he turned
            // with the ship; y is not checked.
            assertEquals(local.x, now.x, 0.1, ship.getClass().getSimpleName());
            assertEquals(local.z, now.z, 0.1, ship.getClass().getSimpleName());
        }
    }

    /** Balloon feet at y, a plank deck above, the drive at (x, y + 2, z), a ghast drive, a campfire, a wool envelope. */
    private static BlockPos airship(int x, int y, int z) {
        // The feet sit at y, the planks at y + 1, and the drive at y + 2 with a ghast drive at z +
        // 1 facing south.
        TestGame.fill(new BlockPos(x - 1, y, z - 1), new BlockPos(x + 1, y, z + 1), MagicDriveMod.BALLOON_FOOT_BLOCK);
        TestGame.fill(new BlockPos(x - 1, y + 1, z - 1), new BlockPos(x + 1, y + 1, z + 1), Blocks.OAK_PLANKS);
        BlockPos drive = new BlockPos(x, y + 2, z);
        TestGame.level().setBlockAndUpdate(drive, MagicDriveMod.MAGIC_DRIVE_BLOCK.defaultBlockState());
        // The ghast drive trails aft (south) of a north-facing helm; a lit campfire under the canopy.
        TestGame.level().setBlockAndUpdate(new BlockPos(x, y + 2, z + 1),
            MagicDriveMod.GHAST_DRIVE_BLOCK.defaultBlockState().setValue(GhastDriveBlock.FACING, Direction.SOUTH));
        TestGame.level().setBlockAndUpdate(new BlockPos(x - 1, y + 2, z), Blocks.CAMPFIRE.defaultBlockState());
        // A two-high plank post at x + 1, z - 1, reaching from helm level into y + 3.
        TestGame.fill(new BlockPos(x + 1, y + 2, z - 1), new BlockPos(x + 1, y + 3, z - 1), Blocks.OAK_PLANKS);
        // A closed wool envelope, 5x4x5, trapping air.
        TestGame.fill(new BlockPos(x - 2, y + 4, z - 2), new BlockPos(x + 2, y + 7, z + 2), Blocks.WOOL.pick(DyeColor.WHITE));
        TestGame.fill(new BlockPos(x - 1, y + 5, z - 1), new BlockPos(x + 1, y + 6, z + 1), Blocks.AIR);
        return drive;
    }

    @Test
    void aHullWithGhastDriveEnvelopeAndFeetAssemblesAnAirshipUnlessAirshipsAreOff() {
        int x = 6000, z = Z;
        BlockPos drive = airship(x, 100, z);
        ServerPlayer pilot = TestGame.join("pilot6", x + 1.5, 102, z + 1.5);

        // With airships disabled the same build must be refused, and it is tried again after the
        // rule is restored.
        TestGame.level().getGameRules().set(MagicDriveMod.ENABLE_AIRSHIPS, false);
        try {
            TestGame.use(TestGame.level(), drive, pilot);
        } finally {
            TestGame.level().getGameRules().set(MagicDriveMod.ENABLE_AIRSHIPS, true);
        }
        assertTrue(shipsNear(drive).isEmpty());
        assertTrue(pilot.lastSystemMessage().startsWith("Airships are disabled"), pilot.lastSystemMessage());

        TestGame.use(TestGame.level(), drive, pilot);
        // The second use must spawn a BlimpEntity rather than a plain ship.
        BlimpEntity blimp = assertInstanceOf(BlimpEntity.class, shipsNear(drive).get(0));
        assertEquals(ShipMode.AIR, blimp.getShipMode());
        assertEquals(blimp, pilot.getVehicle());
        // (x, 104, z) is the centre of the envelope's bottom layer; air there shows the wool was
        // taken into the airship.
        assertTrue(TestGame.level().getBlockState(new BlockPos(x, 104, z)).isAir());
        assertEquals("Airship ENGAGED — heading NORTH", readout(pilot).get(0));
    }

    @Test
    void aPilotedAirshipHoldingDescendOverWaterLandsOnIt() {
        int x = 7000, z = Z;
        // Water fills y 58 to 62, and the airship's feet start at y 66, above the water.
        TestGame.fill(new BlockPos(x - 6, 58, z - 6), new BlockPos(x + 6, 62, z + 6), Blocks.WATER);
        BlockPos drive = airship(x, 66, z);
        ServerPlayer pilot = TestGame.join("pilot7", x + 1.5, 68, z + 1.5);
        BlimpEntity blimp = assertInstanceOf(BlimpEntity.class, TestGame.assemble(drive, pilot));

        // The six-argument control payload with only its last flag set; the test name calls this
        // holding descend.
        PayloadRouting.toServer(pilot, new ShipControlPayload(false, false, false, false, false, true));
        TestGame.tick(200);

        assertTrue(blimp.isRemoved());
        // Landing sets the blimp down with a balloon foot at y 63, directly on the water's top
        // layer at 62.
        assertTrue(TestGame.level().getBlockState(new BlockPos(x, 63, z)).is(MagicDriveMod.BALLOON_FOOT_BLOCK));
    }
}
