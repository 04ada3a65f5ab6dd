package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadRouting;
import net.galbenix.mod.block.MagicDriveBlock;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.network.ShipControlPayload;
import net.galbenix.mod.ship.DeckWalkerRejoinState;
import net.galbenix.mod.ship.OfflinePlayerPositionState;
import net.galbenix.mod.ship.PortalTransitGateway;
import net.galbenix.mod.ship.ShipMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Ships travelling: through a nether portal, and players coming back to a sailing ship (respawn, rejoin). */
class ShipTravelTest {
    /** This class builds at x = 1000 * test, z around Z (in the nether around x/8, Z/8). */
    private static final int Z = -60000;

    /** TestGame's hull, its water 4 blocks longer fore, a two-high sail (facing north) in place of its sail. */
    private static BlockPos buildHull(int x, int z) {
        TestGame.fill(new BlockPos(x - 8, 58, z - 14), new BlockPos(x + 8, 62, z - 11), Blocks.WATER);
        BlockPos drive = TestGame.hull(x, z);
        // A two-high sail aft: the ship floats with its deck at the waterline, the sail's top clear above it.
        TestGame.fill(new BlockPos(x, 64, z + 2), new BlockPos(x, 65, z + 2), MagicDriveMod.SAIL_BLOCK);
        return drive;
    }

    /** An obsidian-framed x-axis portal in plane z, its opening x0..x0+w-1 by y0..y0+h-1. */
    private static void portal(ServerLevel level, int x0, int y0, int z, int w, int h) {
        for (int x = x0 - 1; x <= x0 + w; x++) {
            for (int y = y0 - 1; y <= y0 + h; y++) {
                boolean inside = x >= x0 && x < x0 + w && y >= y0 && y < y0 + h;
                level.setBlockAndUpdate(new BlockPos(x, y, z), inside
                    ? Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, Direction.Axis.X)
                    : Blocks.OBSIDIAN.defaultBlockState());
            }
        }
    }

    @Test
    void aShipSailedIntoANetherPortalArrivesInTheNetherWithItsCrew() {
        int x = 1000, z = Z;
        BlockPos drive = buildHull(x, z);
        portal(TestGame.level(), x - 2, 60, z - 6, 5, 8);
        // The far side: a portal over a lava sea around (x/8, z/8), as a player would have built there.
        ServerLevel nether = TestGame.SERVER.getLevel(Level.NETHER);
        int nx = x / 8, nz = z / 8;
        TestGame.fill(nether, new BlockPos(nx - 12, 27, nz - 12), new BlockPos(nx + 12, 31, nz + 12), Blocks.LAVA);
        portal(nether, nx - 2, 32, nz, 5, 8);
        ServerPlayer captain = TestGame.join("voyager1", x + 0.5, 64, z + 1.5);
        ShipEntity ship = TestGame.assemble(drive, captain);

        PayloadRouting.toServer(captain, new ShipControlPayload(true, false, false, false));
        for (int i = 0; i < 400 && ship.level() != nether; i++) TestGame.tick(1);

        assertSame(nether, ship.level(), captain.lastSystemMessage());
        assertSame(nether, captain.level());
        assertSame(ship, captain.getVehicle());
        assertEquals(ShipMode.LAVA, ship.getShipMode());
        // Berthed just north of the far portal, still heading north, at rest.
        assertTrue(ship.getZ() < nz && ship.getZ() > nz - 6, "z " + ship.getZ());
        assertEquals(nx + 0.5, ship.getX(), 1.0);
        assertTrue(ship.isOnPortalCooldown());
        assertTrue(TestGame.level().getEntitiesOfClass(ShipEntity.class, new AABB(drive).inflate(20)).isEmpty());
    }

    @Test
    void aPlayerWhoseBedIsOnASailingShipRespawnsAboardAtTheBed() {
        int x = 2000, z = Z;
        BlockPos drive = buildHull(x, z);
        BlockPos bed = new BlockPos(x + 1, 64, z - 1);
        TestGame.level().setBlockAndUpdate(bed, Blocks.RED_BED.defaultBlockState());
        ServerPlayer captain = TestGame.join("voyager2", x + 0.5, 64, z + 1.5);
        ServerPlayer sleeper = TestGame.join("sleeper2", x - 0.5, 64, z - 0.5);
        // The sleeper slept in the bed: the game set the respawn point there.
        sleeper.setRespawnPosition(new ServerPlayer.RespawnConfig(
            new LevelData.RespawnData(GlobalPos.of(Level.OVERWORLD, bed), 0f, 0f), false), false);
        ShipEntity ship = TestGame.assemble(drive, captain);
        PayloadRouting.toServer(captain, new ShipControlPayload(true, false, false, false));
        TestGame.tick(40);
        BlockPos bedNow = ship.getBedWorldPos(sleeper.getUUID());
        assertTrue(bedNow.getZ() < bed.getZ(), "the ship has sailed on: " + bedNow);

        ServerPlayer reborn = TestGame.SERVER.getPlayerList().respawn(sleeper, false);

        assertSame(ship, reborn.getVehicle());
        assertEquals(bedNow.getX() + 0.0, Math.floor(reborn.getX()));
        assertEquals(bedNow.getZ() + 0.0, Math.floor(reborn.getZ()));
        assertEquals(bedNow.getY() + 1, Math.floor(reborn.getY()));
    }

    @Test
    void aDeckWalkerWhoLeftASailingShipIsPutBackOnItsDeckWhenJoiningAgain() {
        int x = 3000, z = Z;
        BlockPos drive = buildHull(x, z);
        ServerPlayer captain = TestGame.join("voyager3", x + 0.5, 64, z + 1.5);
        ServerPlayer walker = TestGame.join("walker3", x - 0.5, 64, z - 0.5);
        ShipEntity ship = TestGame.assemble(drive, captain);
        walker.stopRiding();
        PayloadRouting.toServer(captain, new ShipControlPayload(true, false, false, false));
        TestGame.tick(30);
        assertTrue(ship.isDeckWalker(walker.getUUID()));
        Vec3 local = ship.worldToShipLocal(walker.position());

        TestGame.SERVER.getPlayerList().remove(walker);
        TestGame.tick(40);
        ServerPlayer back = TestGame.join("walker3", walker.getX(), walker.getY(), walker.getZ());
        TestGame.tick(1);

        // Back at his spot on the deck, which sailed on about 3 blocks (the ship moved on in this tick too).
        Vec3 deck = ship.shipLocalToWorld(local);
        assertTrue(walker.getZ() - back.getZ() > 2, "left at " + walker.getZ() + ", back at " + back.getZ());
        assertEquals(deck.x, back.getX(), 0.01);
        assertEquals(deck.z, back.getZ(), 0.3);
        assertEquals(deck.y + 0.5, back.getY(), 0.1);
    }

    // ---- the rules these jobs rest on ----

    @Test
    void aPortalTheShipDoesNotLineUpWithOrWithoutAPortalOnTheFarSideStopsItWithAWord() {
        // The sail (the one cell above water) passes west of an opening x+1..x+3.
        BlockPos drive = buildHull(6000, Z);
        portal(TestGame.level(), 6001, 60, Z - 6, 3, 8);
        ServerPlayer captain = TestGame.join("voyager6", 6000.5, 64, Z + 1.5);
        ShipEntity ship = TestGame.assemble(drive, captain);
        PayloadRouting.toServer(captain, new ShipControlPayload(true, false, false, false));
        TestGame.tick(120);
        assertEquals("The ship is not lined up with the portal opening.", captain.lastSystemMessage());
        assertSame(TestGame.level(), ship.level());
        assertTrue(ship.getZ() > Z - 4, "held short of the plane: " + ship.getZ());

        // Lined up, but nothing was ever built around (7000/8, Z/8) in the nether.
        drive = buildHull(7000, Z);
        portal(TestGame.level(), 6998, 60, Z - 6, 5, 8);
        captain = TestGame.join("voyager7", 7000.5, 64, Z + 1.5);
        ship = TestGame.assemble(drive, captain);
        PayloadRouting.toServer(captain, new ShipControlPayload(true, false, false, false));
        TestGame.tick(120);
        assertTrue(captain.lastSystemMessage().startsWith("No portal on the far side"), captain.lastSystemMessage());
        assertSame(TestGame.level(), ship.level());
    }

    @Test
    void theGatewayScalesFindsTheNearestLivePortalAndKnowsWhatAShipMayPassThrough() {
        ServerLevel nether = TestGame.SERVER.getLevel(Level.NETHER);
        // Overworld to nether divides by 8; the nether leads back to the overworld, times 8.
        PortalTransitGateway.Destination down = PortalTransitGateway.destinationFor(TestGame.level(), new Vec3(8000, 70, Z));
        assertSame(nether, down.level());
        assertTrue(down.towardNether());
        assertEquals(new BlockPos(1000, 70, Z / 8), down.scaledTarget());
        PortalTransitGateway.Destination up = PortalTransitGateway.destinationFor(nether, new Vec3(1000.5, 40, Z / 8));
        assertSame(TestGame.level(), up.level());
        assertEquals(new BlockPos(8004, 40, Z), up.scaledTarget());

        // Three portals in the nether, 2x3 each: nearest cell first (by 3D distance), the third out of reach,
        // and a portal that was broken is forgotten.
        portal(nether, 1003, 40, Z / 8, 2, 3);
        portal(nether, 995, 40, Z / 8 + 6, 2, 3);
        portal(nether, 1000, 40, Z / 8 + 30, 2, 3);
        List<BlockPos> found = PortalTransitGateway.findPortalCandidates(down);
        assertEquals(12, found.size());
        assertEquals(new BlockPos(1003, 42, Z / 8), found.get(0));
        TestGame.fill(nether, new BlockPos(1003, 40, Z / 8), new BlockPos(1004, 42, Z / 8), Blocks.AIR);
        assertEquals(new BlockPos(996, 42, Z / 8 + 6), PortalTransitGateway.findPortalCandidates(down).get(0));
        assertEquals(6, PortalTransitGateway.findPortalCandidates(down).size());

        PortalTransitGateway.FrameRect frame = PortalTransitGateway.frameRectAround(nether, new BlockPos(996, 41, Z / 8 + 6));
        assertEquals(new PortalTransitGateway.FrameRect(new BlockPos(995, 40, Z / 8 + 6), Direction.Axis.X, 2, 3), frame);
        assertNull(PortalTransitGateway.frameRectAround(nether, new BlockPos(994, 41, Z / 8 + 6)));

        BlockPos p = new BlockPos(8000, 200, Z);
        for (BlockState passable : List.of(Blocks.AIR.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                Blocks.SHORT_GRASS.defaultBlockState(), Blocks.LIGHT.defaultBlockState(),
                MagicDriveMod.SHIP_BARRIER_BLOCK.defaultBlockState(), Blocks.NETHER_PORTAL.defaultBlockState())) {
            assertTrue(PortalTransitGateway.isTransitPassable(TestGame.level(), p, passable), passable.toString());
        }
        assertFalse(PortalTransitGateway.isTransitPassable(TestGame.level(), p, Blocks.STONE.defaultBlockState()));
        assertFalse(PortalTransitGateway.isTransitPassable(TestGame.level(), p, Blocks.OBSIDIAN.defaultBlockState()));
    }

    /** A respawn point at the given block of the overworld, as sleeping there sets it. */
    private static ServerPlayer.RespawnConfig spawnAt(BlockPos pos) {
        return new ServerPlayer.RespawnConfig(new LevelData.RespawnData(GlobalPos.of(Level.OVERWORLD, pos), 0f, 0f), false);
    }

    @Test
    void onlyADeathRespawnAtTheShipsOwnBedMountsAndABedSetDownElsewhereCarriesTheSpawnPoint() {
        int x = 8000, z = Z;
        BlockPos drive = buildHull(x, z);
        BlockPos bed = new BlockPos(x + 1, 64, z - 1);
        TestGame.level().setBlockAndUpdate(bed, Blocks.RED_BED.defaultBlockState());
        ServerPlayer captain = TestGame.join("voyager8", x + 0.5, 64, z + 1.5);
        ServerPlayer sleeper = TestGame.join("sleeper8", x - 0.5, 64, z - 0.5);
        sleeper.setRespawnPosition(spawnAt(bed), false);
        captain.setRespawnPosition(spawnAt(drive), false);
        ShipEntity ship = TestGame.assemble(drive, captain);
        PayloadRouting.toServer(captain, new ShipControlPayload(true, false, false, false));
        TestGame.tick(40);

        // Back alive (out of the End): a normal placement. A death with the spawn point elsewhere: not aboard.
        ServerPlayer returned = TestGame.SERVER.getPlayerList().respawn(sleeper, true);
        assertNull(returned.getVehicle());
        ServerPlayer other = TestGame.SERVER.getPlayerList().respawn(captain, false);
        assertNull(other.getVehicle());

        // The ship comes to rest and is set down further on, the bed with it, while the sleeper is away.
        TestGame.SERVER.getPlayerList().remove(returned);
        TestGame.tick(300);
        assertTrue(ship.isRemoved());
        BlockPos bedNow = null;
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x - 3, 60, z - 20), new BlockPos(x + 3, 66, z))) {
            if (TestGame.level().getBlockState(p).is(Blocks.RED_BED)) bedNow = p.immutable();
        }
        assertNotNull(bedNow);
        assertTrue(bedNow.getZ() < bed.getZ());
        // Joining again with the old spawn point (as saved with the player), it now points at the bed.
        ServerPlayer back = new ServerPlayer(TestGame.SERVER, TestGame.level(), returned.getGameProfile());
        back.setPos(returned.getX(), returned.getY(), returned.getZ());
        back.setRespawnPosition(spawnAt(bed), false);
        TestGame.SERVER.getPlayerList().placeNewPlayer(back);
        assertEquals(bedNow, back.getRespawnConfig().respawnData().pos());
    }

    @Test
    void aLeavingPilotStopsHisShipFacingItsHeadingAndARiderWhoseShipWasSetDownMeanwhileLandsOnItsDeck() {
        int x = 9000, z = Z;
        BlockPos drive = buildHull(x, z);
        ServerPlayer captain = TestGame.join("voyager9", x + 0.5, 64, z + 1.5);
        ServerPlayer rider = TestGame.join("rider9", x - 0.5, 64, z - 0.5);
        ShipEntity ship = TestGame.assemble(drive, captain);
        // About 54 degrees of right turn: the ship heads nearer east than north.
        PayloadRouting.toServer(captain, new ShipControlPayload(true, false, false, true));
        TestGame.tick(30);
        DeckWalkerRejoinState rejoins = DeckWalkerRejoinState.get(TestGame.level());

        TestGame.SERVER.getPlayerList().remove(rider);
        TestGame.tick(1);
        assertEquals(ship.getUUID(), rejoins.peek(rider.getUUID()).shipUuid());
        Vec3 leftAt = captain.position();
        TestGame.SERVER.getPlayerList().remove(captain);
        assertTrue(ship.isStopping());
        TestGame.tick(1);
        assertNull(rejoins.peek(captain.getUUID()));
        OfflinePlayerPositionState offline = OfflinePlayerPositionState.get(TestGame.level());
        assertEquals(List.of(new OfflinePlayerPositionState.Entry(captain.getUUID(), Level.OVERWORLD.identifier(), leftAt)),
            offline.snapshotForDimension(Level.OVERWORLD).stream().filter(e -> e.playerUuid().equals(captain.getUUID())).toList());

        TestGame.tick(300);
        assertTrue(ship.isRemoved());
        BlockState placedDrive = TestGame.level().getBlockState(BlockPos.containing(ship.getX(), ship.getY(), ship.getZ()));
        assertEquals(Direction.EAST, placedDrive.getValue(MagicDriveBlock.FACING));
        Vec3 fallback = rejoins.peek(rider.getUUID()).fallbackPos();
        assertNull(rejoins.peek(rider.getUUID()).shipUuid());
        ServerPlayer back = TestGame.join("rider9", rider.getX(), rider.getY(), rider.getZ());
        TestGame.tick(1);
        assertEquals(fallback.add(0, 1, 0), back.position());
        assertTrue(TestGame.level().getBlockState(back.blockPosition().below()).is(Blocks.OAK_PLANKS), back.position().toString());
        assertNull(rejoins.peek(rider.getUUID()));

        // The pilot joining again clears his record and the stale no-gravity flag.
        ServerPlayer pilotBack = TestGame.join("voyager9", x + 0.5, 70, z + 1.5);
        pilotBack.setNoGravity(true);
        TestGame.tick(1);
        assertFalse(pilotBack.isNoGravity());
        assertTrue(offline.snapshotForDimension(Level.OVERWORLD).stream().noneMatch(e -> e.playerUuid().equals(captain.getUUID())));
    }
}
