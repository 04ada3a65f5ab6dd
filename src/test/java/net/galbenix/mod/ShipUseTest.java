/*
 * Drives ship interactions end to end on the shared test server. Each test builds a hull at its
 * own x and assembles it with a captain. It then aims that player with lookAt and acts either
 * through the empty-hand payload or through the server's item-use path. Blocks taken into the ship
 * leave air in the world, so they are read back through getStoredBlockAt at positions relative to
 * the drive. The door, cannon and boarding tests depend on the order of uses and on the ticks the
 * test advances between them.
 */
package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadRouting;
import net.galbenix.mod.block.CannonBlock;
import net.galbenix.mod.block.ShipBarrierBlock;
import net.galbenix.mod.block.ShipLadderBarrierBlock;
import net.galbenix.mod.entity.CannonballEntity;
import net.galbenix.mod.entity.ShipEntity;
import net.galbenix.mod.network.ShipEmptyHandUsePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Using things carried on a ship (chest, door, cannon, boarding) and the barriers ships put under deck walkers. */
class ShipUseTest {
    /** This class builds at x = 1000 * test, z around Z. */
    private static final int Z = -72000;

    /** Turns the player's eyes onto a world point. */
    private static void lookAt(ServerPlayer player, Vec3 target) {
        // Measured from the eye position, so the view line passes through the target from where
        // the player sees.
        Vec3 d = target.subtract(player.getEyePosition());
        // Yaw is 0 toward +z and turns clockwise seen from above; for a target due east (d.x = 1,
        // d.z = 0), atan2(-1, 0) gives -90 degrees, which faces +x.
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // Pitch is negative when looking up: a target 1 block higher and 1 block away horizontally
        // gives atan2(1, 1) = 45 degrees, set as -45.
        player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    /** The client's empty-hand use key: the payload through the registered server receiver. */
    private static void emptyHandUse(ServerPlayer player) {
        PayloadRouting.toServer(player, new ShipEmptyHandUsePayload());
    }

    /**
     * The stack goes into the main hand before the use, and the same object is passed on, so the
     * caller can read its count or damage afterwards; ItemStack.EMPTY makes this a use with
     * nothing held.
     */
    private static InteractionResult useItem(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.gameMode.useItem(player, TestGame.level(), stack, InteractionHand.MAIN_HAND);
    }

    @Test
    void emptyHandUseOnAChestCarriedByTheShipOpensItsMenuWithItsItems() {
        // World coordinates: the chest sits one block east and one north of the drive, on the
        // deck.
        int x = 1000, z = Z;
        BlockPos drive = TestGame.hull(x, z);
        BlockPos chest = new BlockPos(x + 1, 64, z - 1);
        TestGame.level().setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) TestGame.level().getBlockEntity(chest)).setItem(0, new ItemStack(Items.GUNPOWDER, 5));
        ServerPlayer captain = TestGame.join("bosun1", x + 0.5, 64, z + 1.5);
        ShipEntity ship = TestGame.assemble(drive, captain);
        // Assembly takes the chest out of the level into the ship, so the use has to find it on
        // the ship.
        assertTrue(TestGame.level().getBlockState(chest).isAir());

        lookAt(captain, Vec3.atCenterOf(chest));
        emptyHandUse(captain);

        ChestMenu menu = assertInstanceOf(ChestMenu.class, captain.containerMenu);
        // Twenty-seven slots is one single chest, and the gunpowder put in before assembly must
        // survive the move.
        assertEquals(27, menu.getContainer().getContainerSize());
        assertEquals(5, menu.getContainer().getItem(0).getCount());
        assertTrue(menu.getContainer().getItem(0).is(Items.GUNPOWDER));
        // The menu stays valid while its chest lives on the ship and the captain still rides it.
        assertTrue(menu.stillValid(captain));
        assertEquals(ship, captain.getVehicle());
    }

    @Test
    void aDoorOnTheShipTogglesBothHalvesButAQuickSecondUseIsDroppedAndNoShipMeansPass() {
        int x = 2000, z = Z;
        BlockPos drive = TestGame.hull(x, z);
        BlockPos door = new BlockPos(x - 1, 64, z - 1);
        TestGame.level().setBlockAndUpdate(door, Blocks.OAK_DOOR.defaultBlockState());
        TestGame.level().setBlockAndUpdate(door.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        ServerPlayer captain = TestGame.join("bosun2", x + 0.5, 64, z + 1.5);
        ShipEntity ship = TestGame.assemble(drive, captain);
        // Stored blocks are keyed relative to the drive: the door at (x - 1, 64, z - 1) becomes
        // (-1, 0, -1), and its upper half is one above.
        BlockPos lower = new BlockPos(-1, 0, -1), upper = new BlockPos(-1, 1, -1);
        lookAt(captain, Vec3.atCenterOf(door));

        emptyHandUse(captain);
        // One use opens the lower and the upper half together.
        assertTrue(ship.getStoredBlockAt(lower).blockState().getValue(DoorBlock.OPEN));
        assertTrue(ship.getStoredBlockAt(upper).blockState().getValue(DoorBlock.OPEN));
        // Fewer than EMPTY_HAND_USE_COOLDOWN_TICKS (4) later: dropped, the door stays open.
        TestGame.tick(3);
        lookAt(captain, Vec3.atCenterOf(door));
        // Aimed again, so the cooldown is the only thing that can drop this use.
        emptyHandUse(captain);
        assertTrue(ship.getStoredBlockAt(lower).blockState().getValue(DoorBlock.OPEN));
        // This is the fourth tick since the first use; the view is unchanged, and this use closes
        // both halves.
        TestGame.tick(1);
        emptyHandUse(captain);
        assertFalse(ship.getStoredBlockAt(lower).blockState().getValue(DoorBlock.OPEN));
        assertFalse(ship.getStoredBlockAt(upper).blockState().getValue(DoorBlock.OPEN));

        // Far from every ship, a use is not taken.
        ServerPlayer landlubber = TestGame.join("landlubber2", x + 0.5, 64, z + 40.5);
        // Forty blocks south of the hull, an empty-hand use returns PASS and is left to normal
        // handling.
        assertEquals(InteractionResult.PASS, useItem(landlubber, ItemStack.EMPTY));
    }

    @Test
    void gunpowderThenACannonballLoadAShipCannonAndFlintAndSteelFiresIt() {
        int x = 3000, z = Z;
        BlockPos drive = TestGame.hull(x, z);
        BlockPos cannonPos = new BlockPos(x + 1, 64, z - 1);
        TestGame.level().setBlockAndUpdate(cannonPos,
            MagicDriveMod.CANNON_BLOCK.defaultBlockState().setValue(CannonBlock.FACING, Direction.EAST));
        ServerPlayer captain = TestGame.join("gunner3", x + 0.5, 64, z + 1.5);
        ShipEntity ship = TestGame.assemble(drive, captain);
        // The cannon's place relative to the drive.
        BlockPos rel = new BlockPos(1, 0, -1);
        lookAt(captain, Vec3.atCenterOf(cannonPos));

        ItemStack powder = new ItemStack(Items.GUNPOWDER, 3);
        // All three gunpowder are taken in one use, yet the cannon is not loaded until a
        // cannonball follows.
        assertEquals(InteractionResult.SUCCESS, useItem(captain, powder));
        assertEquals(0, powder.getCount());
        assertFalse(ship.getStoredBlockAt(rel).blockState().getValue(CannonBlock.LOADED));
        assertEquals(InteractionResult.SUCCESS, useItem(captain, new ItemStack(MagicDriveMod.CANNONBALL_ITEM)));
        assertTrue(ship.getStoredBlockAt(rel).blockState().getValue(CannonBlock.LOADED));

        ItemStack flint = new ItemStack(Items.FLINT_AND_STEEL);
        assertEquals(InteractionResult.SUCCESS, useItem(captain, flint));
        // Firing clears LOADED and costs the flint and steel one point of durability.
        assertFalse(ship.getStoredBlockAt(rel).blockState().getValue(CannonBlock.LOADED));
        assertEquals(1, flint.getDamageValue());
        // The box reaches 3 blocks around the cannon's world spot, so only a ball that has just
        // left the barrel is counted.
        List<CannonballEntity> balls = TestGame.level().getEntitiesOfClass(CannonballEntity.class, new AABB(cannonPos).inflate(3));
        assertEquals(1, balls.size());
        // FACING east is +x; the captain looks mostly north toward the cannon, so more than 1
        // block per tick along x shows the shot follows the cannon's facing.
        assertTrue(balls.get(0).getDeltaMovement().x > 1.0, "fired east: " + balls.get(0).getDeltaMovement());
    }

    @Test
    void aDeckWalkerBoardsByEmptyHandAndTakesTheHelmOnlyWhenNobodyHoldsIt() {
        int x = 4000, z = Z;
        BlockPos drive = TestGame.hull(x, z);
        ServerPlayer captain = TestGame.join("captain4", x + 0.5, 64, z + 1.5);
        ShipEntity ship = TestGame.assemble(drive, captain);
        // Both players join standing on the assembled deck without touching the drive.
        ServerPlayer mate = TestGame.join("mate4", x - 0.5, 64, z - 0.5);
        ServerPlayer cook = TestGame.join("cook4", x + 1.5, 64, z - 1.5);
        // A few ticks let the ship register the players standing on it.
        TestGame.tick(3);
        assertTrue(ship.isDeckWalker(mate.getUUID()));

        emptyHandUse(mate);
        assertEquals(ship, mate.getVehicle());
        // Boarding alone does not take the helm while the captain holds it.
        assertEquals(captain.getUUID(), ship.getDriverUuid());

        // The captain steps off (the ship starts stopping): the next deck walker to use empty hand takes the helm.
        captain.stopRiding();
        emptyHandUse(cook);
        assertEquals(ship, cook.getVehicle());
        // With no driver left, the cook's use both boards the ship and makes the cook the driver.
        assertEquals(cook.getUUID(), ship.getDriverUuid());
    }

    @Test
    void shipsPutBarriersUnderDeckWalkersAndAtLaddersAndSweepThemWhenTheWalkerLeaves() {
        int x = 5000, z = Z;
        BlockPos drive = TestGame.hull(x, z);
        BlockPos ladder = new BlockPos(x - 1, 64, z - 2);
        TestGame.level().setBlockAndUpdate(ladder, Blocks.LADDER.defaultBlockState());
        ServerPlayer captain = TestGame.join("captain5", x + 0.5, 64, z + 1.5);
        TestGame.assemble(drive, captain);
        // The plank under the walker's spot; assembly lifted it into the ship and left air.
        BlockPos underWalker = new BlockPos(x + 1, 63, z + 1);
        assertTrue(TestGame.level().getBlockState(underWalker).isAir());

        ServerPlayer walker = TestGame.join("walker5", x + 1.5, 64, z + 1.5);
        // Ladder barriers wait until the ship has stopped bobbing after assembly.
        TestGame.tick(30);
        // A barrier now stands where the plank was, under the walker, and another takes the
        // ladder's old world spot.
        assertInstanceOf(ShipBarrierBlock.class, TestGame.level().getBlockState(underWalker).getBlock());
        assertInstanceOf(ShipLadderBarrierBlock.class, TestGame.level().getBlockState(ladder).getBlock());

        // Sixty blocks south the walker is off the deck, and two ticks are enough to turn both
        // barriers back to air.
        walker.teleportTo(x + 0.5, 64, z + 60.5);
        TestGame.tick(2);
        assertTrue(TestGame.level().getBlockState(underWalker).isAir());
        assertTrue(TestGame.level().getBlockState(ladder).isAir());
    }
}
