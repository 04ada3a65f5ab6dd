/*
 * Runs the cannon block end to end in the shared test level: placing it, then loading gunpowder
 * and a cannonball through its menu or straight into its slots. It is fired either by a direct
 * call or by a rising redstone signal, and refuses when ammunition is missing, when the game rule
 * is off and during cooldown. Fired balls are followed for some ticks to see where they burst,
 * against a wall or on a mob. The last test builds an outpost tower top, lets a chunk load record
 * the outpost, and checks that cannons appear in the railing gaps and fire at a player.
 */
package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.galbenix.mod.block.CannonBlock;
import net.galbenix.mod.block.CannonBlockEntity;
import net.galbenix.mod.cannon.OutpostCannonState;
import net.galbenix.mod.entity.CannonballEntity;
import net.galbenix.mod.screen.CannonScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 11 (cannon: load, menu, fire, redstone, cannonball) and job 22 (outpost cannons). */
class CannonJobsTest {
    private static final ServerLevel LEVEL = TestGame.level();

    /** A cannon facing south on a stone floor at (x, 80, 0). */
    private static CannonBlockEntity cannonAt(int x) {
        // The cannon stands at y 81 on stone at y 80 and faces south, toward +z; the returned
        // block entity is the one the tests load and fire.
        BlockPos pos = new BlockPos(x, 81, 0);
        LEVEL.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        LEVEL.setBlockAndUpdate(pos, MagicDriveMod.CANNON_BLOCK.defaultBlockState().setValue(CannonBlock.FACING, Direction.SOUTH));
        return (CannonBlockEntity) LEVEL.getBlockEntity(pos);
    }

    /**
     * The gunpowder count becomes the charge the fired ball carries; the cannonball slot takes a
     * single ball.
     */
    private static void load(CannonBlockEntity cannon, int gunpowder) {
        cannon.setItem(CannonBlockEntity.SLOT_GUNPOWDER, new ItemStack(Items.GUNPOWDER, gunpowder));
        cannon.setItem(CannonBlockEntity.SLOT_CANNONBALL, new ItemStack(MagicDriveMod.CANNONBALL_ITEM));
    }

    private static List<CannonballEntity> balls(AABB box) {
        return LEVEL.getEntitiesOfClass(CannonballEntity.class, box);
    }

    @Test
    void cannonLoadedThroughItsMenuFiresABallThatBlastsAWall() {
        // The player is at z -3, north of the floor, and the placed cannon faces south, as
        // asserted below.
        ServerPlayer player = TestGame.join("gunner", 11000, 81, -3);
        BlockPos floor = new BlockPos(11000, 80, 0);
        LEVEL.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        ItemStack cannonItem = new ItemStack(MagicDriveMod.CANNON_ITEM);
        player.setItemInHand(InteractionHand.MAIN_HAND, cannonItem);
        cannonItem.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        BlockPos pos = floor.above();
        assertEquals(Direction.SOUTH, LEVEL.getBlockState(pos).getValue(CannonBlock.FACING));

        // Using the block opens the menu; shift-clicks load the cannon.
        BlockState state = LEVEL.getBlockState(pos);
        state.useWithoutItem(LEVEL, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        CannonScreenHandler menu = assertInstanceOf(CannonScreenHandler.class, player.containerMenu);
        // Menu slot 2 holds inventory slot 9 and menu slot 29 holds inventory slot 0.
        // Shift-clicking the 64 gunpowder moves only 10 and leaves 54. Shift-clicking the two
        // cannonballs moves one.
        player.getInventory().setItem(9, new ItemStack(Items.GUNPOWDER, 64));
        player.getInventory().setItem(0, new ItemStack(MagicDriveMod.CANNONBALL_ITEM, 2));
        menu.quickMoveStack(player, 2);   // first inventory row, first slot
        menu.quickMoveStack(player, 29);  // first hotbar slot
        CannonBlockEntity cannon = (CannonBlockEntity) LEVEL.getBlockEntity(pos);
        // Slot 0 holds the gunpowder, and with both slots filled the block shows LOADED.
        assertEquals(10, cannon.getItem(0).getCount());
        assertEquals(54, player.getInventory().getItem(9).getCount());
        assertTrue(cannon.hasCannonball());
        assertEquals(1, player.getInventory().getItem(0).getCount());
        assertTrue(LEVEL.getBlockState(pos).getValue(CannonBlock.LOADED));

        // A stone wall eight blocks in front of the muzzle.
        TestGame.fill(new BlockPos(10998, 76, 9), new BlockPos(11002, 90, 9), Blocks.STONE);
        // The wall is at z 9, eight cells past the muzzle cell at z 1. Firing empties both slots
        // and clears LOADED. It spawns a ball with charge 10, equal to the gunpowder, and a
        // southward speed above 1.5 blocks a tick.
        assertTrue(cannon.tryFire(LEVEL, pos, LEVEL.getBlockState(pos), player));
        assertTrue(cannon.isEmpty());
        assertFalse(LEVEL.getBlockState(pos).getValue(CannonBlock.LOADED));
        AABB range = new AABB(pos).inflate(30);
        CannonballEntity ball = balls(range).get(0);
        assertEquals(10, ball.getCharge());
        assertTrue(ball.getDeltaMovement().z > 1.5);

        // Within 20 ticks the ball is removed between z 8 and 10 and leaves at least one air cell
        // in the wall.
        TestGame.tick(20);
        assertTrue(ball.isRemoved());
        assertTrue(ball.getZ() > 8 && ball.getZ() < 10);
        int holes = 0;
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(10998, 76, 9), new BlockPos(11002, 90, 9))) {
            if (LEVEL.getBlockState(p).isAir()) holes++;
        }
        assertTrue(holes > 0);
    }

    @Test
    void aFiredBallHitsAMobInItsPath() {
        CannonBlockEntity cannon = cannonAt(14000);
        BlockPos pos = cannon.getBlockPos();
        // The ball rises as it leaves the muzzle: the mob stands a block up, in its path.
        TestGame.fill(new BlockPos(14000, 81, 5), new BlockPos(14000, 81, 8), Blocks.STONE);
        Pillager pillager = new Pillager(EntityTypes.PILLAGER, LEVEL);
        pillager.setPos(14000.5, 82, 6.5);
        LEVEL.addFreshEntity(pillager);
        load(cannon, 3);
        // A null player is accepted, as for a shot with nobody at the cannon.
        assertTrue(cannon.tryFire(LEVEL, pos, LEVEL.getBlockState(pos), null));
        CannonballEntity ball = balls(new AABB(pos).inflate(30)).get(0);

        TestGame.tick(10);
        assertTrue(ball.isRemoved());
        // It bursts on the mob instead of flying on past it.
        assertTrue(ball.getZ() > 4 && ball.getZ() < 7, "burst at z " + ball.getZ());
    }

    @Test
    void cannonRefusesToFireWithoutChargeBallRuleOrCooldown() {
        CannonBlockEntity cannon = cannonAt(12000);
        BlockPos pos = cannon.getBlockPos();
        BlockState state = LEVEL.getBlockState(pos);
        // An empty cannon is refused. Gunpowder alone is still refused and LOADED stays false, so
        // a ball is needed as well.
        assertFalse(cannon.tryFire(LEVEL, pos, state, null));
        cannon.setItem(CannonBlockEntity.SLOT_GUNPOWDER, new ItemStack(Items.GUNPOWDER, 3));
        assertFalse(cannon.tryFire(LEVEL, pos, state, null));
        assertFalse(LEVEL.getBlockState(pos).getValue(CannonBlock.LOADED));

        load(cannon, 3);
        // The rule is turned off only inside try, and finally turns it back on, so later tests in
        // the shared level can still fire if the assertion fails.
        LEVEL.getGameRules().set(MagicDriveMod.ENABLE_CANNONS, false);
        try {
            assertFalse(cannon.tryFire(LEVEL, pos, state, null));
        } finally {
            LEVEL.getGameRules().set(MagicDriveMod.ENABLE_CANNONS, true);
        }
        // The first allowed shot starts the cooldown. An immediate reload and fire is refused;
        // moving game time on by COOLDOWN_TICKS lets the next shot through.
        assertTrue(cannon.tryFire(LEVEL, pos, state, null));
        load(cannon, 3);
        assertFalse(cannon.tryFire(LEVEL, pos, state, null));
        LEVEL.setGameTime(LEVEL.getGameTime() + CannonBlockEntity.COOLDOWN_TICKS);
        assertTrue(cannon.tryFire(LEVEL, pos, state, null));
    }

    @Test
    void risingRedstoneEdgeFiresAfterTheFuse() {
        CannonBlockEntity cannon = cannonAt(13000);
        BlockPos pos = cannon.getBlockPos();
        load(cannon, 4);
        AABB range = new AABB(pos).inflate(3);
        // A powered lever placed beside the cannon gives a rising edge. No ball exists after 3
        // ticks and one with charge 4 exists after the fourth, so the fuse runs four ticks.
        LEVEL.setBlockAndUpdate(pos.east(), Blocks.LEVER.defaultBlockState().setValue(LeverBlock.POWERED, true));
        TestGame.tick(3);
        assertTrue(balls(range).isEmpty());
        TestGame.tick(1);
        assertEquals(4, balls(range).get(0).getCharge());

        // A signal that stays on does not fire again.
        LEVEL.setGameTime(LEVEL.getGameTime() + CannonBlockEntity.COOLDOWN_TICKS);
        load(cannon, 4);
        // Stone placed on the other side sends a block update while the lever stays on. Six ticks
        // later the gunpowder is still 4, so a signal that stays on does not refire.
        LEVEL.setBlockAndUpdate(pos.west(), Blocks.STONE.defaultBlockState());
        TestGame.tick(6);
        assertEquals(4, cannon.getGunpowderCount());
    }

    @Test
    void outpostRecordedAtChunkLoadGetsCannonsInItsRailingGapsThatFireAtAPlayer() {
        // The tower top spans 7 by 7 cells from (x0, z0) to (x0 + 6, z0 + 6): planks at y 84 and
        // fences at y 85 on the border. The fences leave out cells where x is x0 + 3 or z is z0 +
        // 3, opening a gap at the middle of each side.
        int x0 = 40000, z0 = 32;
        // The tower's top: a plank floor and a fence railing with a gap in the middle of each side.
        TestGame.fill(new BlockPos(x0, 84, z0), new BlockPos(x0 + 6, 84, z0 + 6), Blocks.OAK_PLANKS);
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, 85, z0), new BlockPos(x0 + 6, 85, z0 + 6))) {
            boolean edge = p.getX() == x0 || p.getX() == x0 + 6 || p.getZ() == z0 || p.getZ() == z0 + 6;
            boolean middle = p.getX() == x0 + 3 || p.getZ() == z0 + 3;
            if (edge && !middle) LEVEL.setBlockAndUpdate(p.immutable(), Blocks.OAK_FENCE.defaultBlockState());
        }
        // x0 >> 4 and z0 >> 4 give chunk (2500, 2), where the outpost is recorded with two pieces;
        // the second piece's box encloses the tower top up to y 86.
        ChunkPos startChunk = new ChunkPos(x0 >> 4, z0 >> 4);
        LEVEL.generateStructure(BuiltinStructures.PILLAGER_OUTPOST, startChunk, List.of(
            new StructurePiece(new BoundingBox(x0 - 10, 64, z0 - 10, x0 + 16, 68, z0 + 16)),
            new StructurePiece(new BoundingBox(x0, 64, z0, x0 + 6, 86, z0 + 6))));

        // After the start chunk is loaded, OutpostCannonState lists it as processed. One tick
        // later a cannon must stand in each of the four gaps, facing outward and marked as an
        // outpost cannon.
        LEVEL.getChunk(startChunk.x(), startChunk.z());
        assertTrue(OutpostCannonState.get(LEVEL).isProcessed(startChunk));
        TestGame.tick(1);
        BlockPos north = new BlockPos(x0 + 3, 85, z0);
        for (Object[] slot : new Object[][]{{north, Direction.NORTH}, {new BlockPos(x0 + 3, 85, z0 + 6), Direction.SOUTH},
                {new BlockPos(x0, 85, z0 + 3), Direction.WEST}, {new BlockPos(x0 + 6, 85, z0 + 3), Direction.EAST}}) {
            BlockState state = LEVEL.getBlockState((BlockPos) slot[0]);
            assertEquals(MagicDriveMod.CANNON_BLOCK, state.getBlock(), slot[1].toString());
            assertEquals(slot[1], state.getValue(CannonBlock.FACING));
            assertTrue(((CannonBlockEntity) LEVEL.getBlockEntity((BlockPos) slot[0])).isOutpost());
        }

        // With a pillager on the tower, the north cannon fires at a player in front of it.
        Pillager pillager = new Pillager(EntityTypes.PILLAGER, LEVEL);
        pillager.setPos(x0 + 3.5, 85, z0 + 3.5);
        LEVEL.addFreshEntity(pillager);
        // The player stands 20 blocks north of the tower's centre line and below the railing, in
        // front of the north cannon.
        TestGame.join("raided", x0 + 3.5, 80, z0 - 20);
        AABB muzzle = new AABB(north).inflate(2);
        CannonballEntity shot = null;
        // The north cannon gets up to 250 ticks to fire, and the first ball seen within two cells
        // of it ends the loop. A negative z speed shows the ball went north, toward the player.
        for (int t = 0; t < 250 && shot == null; t++) {
            TestGame.tick(1);
            List<CannonballEntity> seen = balls(muzzle);
            if (!seen.isEmpty()) shot = seen.get(0);
        }
        assertNotNull(shot);
        assertTrue(shot.getDeltaMovement().z < 0);
    }
}
