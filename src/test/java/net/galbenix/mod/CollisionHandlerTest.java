package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.ship.CollisionHandler;
import net.galbenix.mod.ship.CollisionHandler.CollisionInfo;
import net.galbenix.mod.ship.CollisionHandler.CollisionResult;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rules by which a ship's next hull cells meet the world (ship/CollisionHandler). */
class CollisionHandlerTest {
    /** This class builds at x = 1000 * test, z around Z. */
    private static final int Z = -30000;

    /** Places blocks in a row along x from the given start, one per cell, and gives their cells. */
    private static List<BlockPos> row(int x, int y, Block... blocks) {
        List<BlockPos> cells = new java.util.ArrayList<>();
        for (int i = 0; i < blocks.length; i++) {
            BlockPos p = new BlockPos(x + 2 * i, y, Z);
            TestGame.level().setBlockAndUpdate(p, blocks[i].defaultBlockState());
            cells.add(p);
        }
        return cells;
    }

    private static CollisionInfo check(Set<BlockPos> current, Set<BlockPos> next, Block fluid, Integer lavaAboveY) {
        return CollisionHandler.checkMovement(TestGame.level(), current, next, fluid, null, lavaAboveY);
    }

    @Test
    void onlyNewCellsAreTestedAndAirFluidLightBubblesAndBarriersPass() {
        List<BlockPos> cells = row(1000, 70, Blocks.STONE, Blocks.WATER, Blocks.LIGHT, Blocks.BUBBLE_COLUMN,
            MagicDriveMod.SHIP_BARRIER_BLOCK, MagicDriveMod.SHIP_LADDER_BARRIER_BLOCK, Blocks.AIR);
        BlockPos stone = cells.get(0);

        // The stone is already inside the hull, so it is not a new cell; the rest are free.
        CollisionInfo free = check(Set.of(stone), Set.copyOf(cells), Blocks.WATER, null);
        assertEquals(CollisionResult.CLEAR, free.result());
        assertNull(free.hitPos());
        // Water is free only to a ship whose fluid it is.
        CollisionInfo lavaShip = check(Set.of(), Set.of(cells.get(1)), Blocks.LAVA, null);
        assertEquals(CollisionResult.HARD_OBSTACLE, lavaShip.result());
        assertEquals(cells.get(1), lavaShip.hitPos());
    }

    @Test
    void iceAndPortalsAreHardAndAPortalIsTheOneReported() {
        List<BlockPos> cells = row(2000, 70, Blocks.ICE, Blocks.STONE, Blocks.NETHER_PORTAL);

        CollisionInfo ice = check(Set.of(), Set.of(cells.get(0)), Blocks.WATER, null);
        assertEquals(CollisionResult.HARD_OBSTACLE, ice.result());
        assertEquals(cells.get(0), ice.hitPos());
        assertEquals(Blocks.ICE.defaultBlockState(), ice.hitState());

        // Stone is met first, but the portal is what the ship is told about (it may pass through).
        CollisionInfo portal = check(Set.of(), new LinkedHashSet<>(cells.subList(1, 3)), Blocks.WATER, null);
        assertEquals(CollisionResult.HARD_OBSTACLE, portal.result());
        assertEquals(cells.get(2), portal.hitPos());
        assertEquals(Blocks.NETHER_PORTAL, portal.hitState().getBlock());
    }

    @Test
    void lavaIsHardFromTheGivenHeightUpEvenForALavaShip() {
        BlockPos low = row(3000, 60, Blocks.LAVA).get(0);
        BlockPos high = row(3000, 62, Blocks.LAVA).get(0);

        assertEquals(CollisionResult.CLEAR, check(Set.of(), Set.of(low), Blocks.LAVA, 61).result());
        assertEquals(CollisionResult.HARD_OBSTACLE, check(Set.of(), Set.of(high), Blocks.LAVA, 62).result());
        assertEquals(CollisionResult.HARD_OBSTACLE, check(Set.of(), Set.of(low), Blocks.LAVA, Integer.MIN_VALUE).result());
        assertEquals(CollisionResult.CLEAR, check(Set.of(), Set.of(high), Blocks.LAVA, null).result());
    }

    @Test
    void pushEntitiesMovesOthersOutOfTheNewCellsButNotPassengers() {
        ShipEntity ship = new ShipEntity(MagicDriveMod.SHIP_ENTITY_TYPE, TestGame.level());
        ship.setPos(5000.5, 60, Z + 0.5);
        BlockPos cell = new BlockPos(5000, 64, Z);
        ServerPlayer passenger = TestGame.join("chPassenger", 5000.5, 64, Z + 0.5);
        passenger.startRiding(ship, true, true);
        passenger.setPos(5000.5, 64, Z + 0.5);
        ServerPlayer standing = TestGame.join("chStanding", 5000.5, 64, Z + 0.5);
        ServerPlayer swimming = TestGame.join("chSwimming", 5000.5, 63.5, Z + 0.5);
        ServerPlayer aside = TestGame.join("chAside", 5003.5, 64, Z + 0.5);
        Pillager mount = new Pillager(EntityTypes.PILLAGER, TestGame.level());
        mount.setPos(4999.5, 64, Z + 0.5);
        TestGame.level().addFreshEntity(mount);
        ServerPlayer rider = TestGame.join("chRider", 4999.5, 64, Z + 0.5);
        rider.startRiding(mount, true, true);
        Vec3 riderAt = rider.position();
        BlockPos mountCell = cell.west();

        Vec3 movement = new Vec3(0, 0.25, -0.5);
        CollisionHandler.pushEntities(TestGame.level(), ship, Set.of(cell, mountCell), Vec3.atCenterOf(cell), movement, 64.0);

        assertEquals(new Vec3(5000.5, 64, Z + 0.5), passenger.position());
        assertEquals(new Vec3(5000.5, 64.25, Z), standing.position());
        // Feet under the water line: pushed along, not lifted.
        assertEquals(new Vec3(5000.5, 63.5, Z), swimming.position());
        assertEquals(new Vec3(5003.5, 64, Z + 0.5), aside.position());
        // A mount is pushed; its rider is not pushed a second time, it follows the mount.
        assertEquals(new Vec3(4999.5, 64.25, Z), mount.position());
        assertEquals(riderAt, rider.position());
    }
}
