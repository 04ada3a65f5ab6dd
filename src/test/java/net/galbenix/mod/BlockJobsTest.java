/*
 * Puts the sail, wool slab, flag and ghast drive blocks through one shared server level the way a
 * player would. Items are placed through Item.useOn, blocks are used through useWithoutItem and
 * blocks are broken through the player's game mode. Each test then reads back block states, stack
 * counts, dropped items and the body entities that belong to flags and drives. Each test joins its
 * own player and works at its own x offset (1000, 2000 and so on up to 5000), so one test's blocks
 * and drops stay outside the boxes another test searches.
 */
package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.galbenix.mod.block.FlagBlock;
import net.galbenix.mod.block.FlagBlockEntity;
import net.galbenix.mod.block.GhastDriveBlock;
import net.galbenix.mod.block.GhastDriveBlockEntity;
import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.block.WoolSlabBlock;
import net.galbenix.mod.entity.FlagBodyEntity;
import net.galbenix.mod.entity.GhastDriveBodyEntity;
import net.galbenix.mod.item.WoolBlockItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs 5-10: sails placed, dyed and broken; wool slabs, flags and ghast drives placed and used. */
class BlockJobsTest {
    private static final ServerLevel LEVEL = TestGame.level();

    /** The player (facing south) uses the stack in the main hand on a face of the block, as the game calls Item.useOn. */
    private static InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
        // The stack is put in the main hand before the context is built, so the held stack and the
        // hand named in the context agree. The hit point is always the cell's centre, so calls
        // differ only in position and face.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos, face)));
    }

    private static BlockHitResult hit(BlockPos pos, Direction face) {
        return new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
    }

    /**
     * Uses the block through useWithoutItem with a stack still held; the dye count checks below
     * show that this path reads and spends the held stack. The face is always north.
     */
    private static InteractionResult useBlock(ServerPlayer player, ItemStack held, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return LEVEL.getBlockState(pos).useWithoutItem(LEVEL, player, hit(pos, Direction.NORTH));
    }

    @Test
    void sailItemPlacesAColumnThatDyesAsOneAndBreaksIntoOneItem() {
        ServerPlayer player = TestGame.join("sailor", 1000, 70, -3);
        BlockPos yard = new BlockPos(1000, 80, 0);
        LEVEL.setBlockAndUpdate(yard, Blocks.STONE.defaultBlockState());
        // A stack of two makes the cost of one column visible: the count goes from 2 to 1.
        ItemStack sails = new ItemStack(MagicDriveMod.SAIL_ITEMS[2], 2);

        // Used on the underside of the stone at y 80, one item hangs a three-cell column: TOP at y
        // 79, MIDDLE at 78, BOTTOM at 77, and nothing at 76.
        assertEquals(InteractionResult.SUCCESS, useOn(player, sails, yard, Direction.DOWN));
        assertEquals(List.of(SailBlock.Part.TOP, SailBlock.Part.MIDDLE, SailBlock.Part.BOTTOM),
            List.of(part(yard.below()), part(yard.below(2)), part(yard.below(3))));
        assertFalse(LEVEL.getBlockState(yard.below(4)).getBlock() instanceof SailBlock);
        // The player looks south, so the sail faces west.
        assertEquals(Direction.WEST, LEVEL.getBlockState(yard.below(2)).getValue(SailBlock.FACING));
        assertEquals(1, sails.getCount());

        // Dyeing only the middle cell recolours all three cells and spends one dye, taking the
        // stack from 3 to 2.
        ItemStack dye = new ItemStack(Items.RED_DYE, 3);
        assertEquals(InteractionResult.SUCCESS, useBlock(player, dye, yard.below(2)));
        for (int i = 1; i <= 3; i++) assertEquals(DyeColor.RED, LEVEL.getBlockState(yard.below(i)).getValue(SailBlock.COLOR));
        assertEquals(2, dye.getCount());

        // Breaking the middle cell clears the whole column and leaves a single item within four
        // cells of the yard, still red.
        assertTrue(player.gameMode.destroyBlock(yard.below(2)));
        for (int i = 1; i <= 3; i++) assertTrue(LEVEL.getBlockState(yard.below(i)).isAir());
        List<ItemEntity> drops = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(yard).inflate(4));
        assertEquals(1, drops.size());
        ItemStack dropped = drops.get(0).getItem();
        assertEquals(MagicDriveMod.SAIL_ITEMS[2], dropped.getItem());
        assertEquals(DyeColor.RED, WoolBlockItem.readColor(dropped));
    }

    private static SailBlock.Part part(BlockPos pos) {
        return LEVEL.getBlockState(pos).getValue(SailBlock.PART);
    }

    @Test
    void sailRefusalsAndUndyeableSails() {
        // The three refusals give different results. The top face and a crossing sail give CONSUME
        // with a chat line; a blocked column gives FAIL. None places a cell or spends an item.
        ServerPlayer player = TestGame.join("refused", 2000, 70, -3);
        BlockPos yard = new BlockPos(2000, 80, 0);
        LEVEL.setBlockAndUpdate(yard, Blocks.STONE.defaultBlockState());
        ItemStack sails = new ItemStack(MagicDriveMod.SAIL_ITEMS[2], 2);

        // Top face: refused with a chat line, nothing placed, nothing used.
        assertEquals(InteractionResult.CONSUME, useOn(player, sails, yard, Direction.UP));
        assertTrue(player.lastSystemMessage().contains("not its top"));
        assertTrue(LEVEL.getBlockState(yard.above()).isAir());
        // A column that would run into a block is refused.
        LEVEL.setBlockAndUpdate(yard.below(3), Blocks.STONE.defaultBlockState());
        // Stone at y 77 sits where BOTTOM would go, so the three-cell column cannot fit.
        assertEquals(InteractionResult.FAIL, useOn(player, sails, yard, Direction.DOWN));
        assertTrue(LEVEL.getBlockState(yard.below()).isAir());
        assertEquals(2, sails.getCount());
        // A sail beside one of the other axis is refused in chat.
        LEVEL.setBlockAndUpdate(yard.below(3), Blocks.AIR.defaultBlockState());
        // With that stone cleared, a north-facing sail east of the TOP cell crosses the
        // west-facing column that would be placed.
        LEVEL.setBlockAndUpdate(yard.below().east(), MagicDriveMod.SAIL_BLOCK.defaultBlockState()
            .setValue(SailBlock.FACING, Direction.NORTH));
        assertEquals(InteractionResult.CONSUME, useOn(player, sails, yard, Direction.DOWN));
        assertTrue(player.lastSystemMessage().contains("different direction"));
        assertTrue(LEVEL.getBlockState(yard.below()).isAir());

        // A nether sail takes no dye; a dye of the sail's own colour is not spent.
        BlockPos nether = new BlockPos(2010, 80, 0);
        // The nether sail is in its default state, which reads as white; red dye on it gives PASS
        // and the sail stays white.
        LEVEL.setBlockAndUpdate(nether, MagicDriveMod.NETHER_SAIL_BLOCK.defaultBlockState());
        ItemStack dye = new ItemStack(Items.RED_DYE, 1);
        assertEquals(InteractionResult.PASS, useBlock(player, dye, nether));
        assertEquals(DyeColor.WHITE, LEVEL.getBlockState(nether).getValue(SailBlock.COLOR));
        BlockPos red = new BlockPos(2020, 80, 0);
        // The same single red dye used on a sail that is already red gives PASS and the count
        // stays 1.
        LEVEL.setBlockAndUpdate(red, MagicDriveMod.SAIL_BLOCK.defaultBlockState().setValue(SailBlock.COLOR, DyeColor.RED));
        assertEquals(InteractionResult.PASS, useBlock(player, dye, red));
        assertEquals(1, dye.getCount());
    }

    @Test
    void dyedWoolSlabKeepsItsColourWhenPlacedAndDropped() {
        ServerPlayer player = TestGame.join("slabber", 3000, 81, -3);
        BlockPos floor = new BlockPos(3000, 80, 0);
        // Two stone cells side by side: the blue slab goes on the first, the white pair on the
        // second.
        TestGame.fill(floor, floor.east(), Blocks.STONE);

        // stackOf makes a slab item that carries blue, and the placed state must show the same
        // colour.
        ItemStack blue = WoolBlockItem.stackOf(MagicDriveMod.WOOL_SLAB_ITEM, DyeColor.BLUE);
        assertEquals(InteractionResult.SUCCESS, useOn(player, blue, floor, Direction.UP));
        assertEquals(MagicDriveMod.WOOL_SLAB_BLOCK, LEVEL.getBlockState(floor.above()).getBlock());
        assertEquals(DyeColor.BLUE, LEVEL.getBlockState(floor.above()).getValue(WoolSlabBlock.COLOR));
        // An undyed slab is white; a second one used on its top makes a double slab, which drops two.
        BlockPos white = floor.east().above();
        useOn(player, new ItemStack(MagicDriveMod.WOOL_SLAB_ITEM), floor.east(), Direction.UP);
        assertEquals(DyeColor.WHITE, LEVEL.getBlockState(white).getValue(WoolSlabBlock.COLOR));
        // Using the top face of the white bottom slab fills that same cell to a double slab
        // instead of placing above it.
        useOn(player, new ItemStack(MagicDriveMod.WOOL_SLAB_ITEM), white, Direction.UP);
        assertEquals(SlabType.DOUBLE, LEVEL.getBlockState(white).getValue(SlabBlock.TYPE));
        assertTrue(player.gameMode.destroyBlock(white));
        // Both halves come back as one stack of two: the first item entity in the cell's box.
        assertEquals(2, LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(white)).get(0).getItem().getCount());
        // Broken by the player, the blue slab drops a blue slab item.
        assertTrue(player.gameMode.destroyBlock(floor.above()));
        ItemStack drop = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(floor.above())).get(0).getItem();
        assertEquals(MagicDriveMod.WOOL_SLAB_ITEM, drop.getItem());
        assertEquals(DyeColor.BLUE, WoolBlockItem.readColor(drop));
    }

    @Test
    void flagOnAFenceSpawnsItsBodyAndGoesWithTheFence() {
        ServerPlayer player = TestGame.join("herald", 4000, 81, -3);
        BlockPos fence = new BlockPos(4000, 80, 0);
        LEVEL.setBlockAndUpdate(fence, Blocks.OAK_FENCE.defaultBlockState());
        BlockPos stone = new BlockPos(4005, 80, 0);
        LEVEL.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // The flags carry an orange base colour and one black stripe_top pattern layer; both must
        // come back on the dropped item after the fence is removed.
        ItemStack flags = new ItemStack(MagicDriveMod.FLAG_ITEM, 2);
        flags.set(DataComponents.BASE_COLOR, DyeColor.ORANGE);
        BannerPatternLayers stripe = new BannerPatternLayers(List.of(new BannerPatternLayers.Layer(Holder.direct(
            new BannerPattern(Identifier.withDefaultNamespace("stripe_top"), "block.minecraft.banner.stripe_top")), DyeColor.BLACK)));
        flags.set(DataComponents.BANNER_PATTERNS, stripe);

        // Not on a fence: refused.
        assertEquals(InteractionResult.FAIL, useOn(player, flags, stone, Direction.UP));
        assertTrue(LEVEL.getBlockState(stone.above()).isAir());

        assertEquals(InteractionResult.SUCCESS, useOn(player, flags, fence, Direction.UP));
        BlockPos flagPos = fence.above();
        assertTrue(LEVEL.getBlockState(flagPos).getBlock() instanceof FlagBlock);
        // The block entity stores the UUID of a separate body entity. Looking that UUID up in the
        // level finds the body, which records the flag's cell and the item's colour.
        FlagBlockEntity be = (FlagBlockEntity) LEVEL.getBlockEntity(flagPos);
        FlagBodyEntity body = (FlagBodyEntity) LEVEL.getEntity(be.getDisplayEntityUuid());
        assertNotNull(body);
        assertEquals(flagPos, body.getParentPos());
        assertEquals(DyeColor.ORANGE, body.getColor());
        // The body sits at the horizontal centre of the flag cell, level with its floor: x 4000.5,
        // y 81, z 0.5.
        assertEquals(new Vec3(4000.5, 81, 0.5), body.position());

        // Only the fence is removed, yet the flag cell above it empties and the flag drops as an
        // item there.
        LEVEL.removeBlock(fence, false);
        assertTrue(LEVEL.getBlockState(flagPos).isAir());
        // The flag comes back as an item with its colour and pattern.
        ItemStack dropped = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(flagPos)).get(0).getItem();
        assertEquals(MagicDriveMod.FLAG_ITEM, dropped.getItem());
        assertEquals(DyeColor.ORANGE, dropped.get(DataComponents.BASE_COLOR));
        assertEquals(stripe, dropped.get(DataComponents.BANNER_PATTERNS));
        // The body is checked after ten ticks rather than at once, and by then it must be removed.
        TestGame.tick(10);
        assertTrue(body.isRemoved());
    }

    @Test
    void ghastDriveSpawnsItsBodyWhichTakesSugar() {
        ServerPlayer player = TestGame.join("stoker", 5000, 81, -3);
        BlockPos floor = new BlockPos(5000, 80, 0);
        LEVEL.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        assertEquals(InteractionResult.SUCCESS,
            useOn(player, new ItemStack(MagicDriveMod.GHAST_DRIVE_ITEM), floor, Direction.UP));
        BlockPos drivePos = floor.above();
        // The body is found through the UUID stored in the drive's block entity, as with the flag.
        GhastDriveBlockEntity drive = (GhastDriveBlockEntity) LEVEL.getBlockEntity(drivePos);
        GhastDriveBodyEntity body = (GhastDriveBodyEntity) LEVEL.getEntity(drive.getDisplayEntityUuid());
        // Facing the way the player looks (south), 0.75 out from the centre.
        assertEquals(new Vec3(5000.5, 81.5, 1.25), body.position());
        // The body of a newly placed drive starts at the full tint.
        assertEquals(GhastDriveBodyEntity.TINT_FULL, body.getTint());

        // Sugar pushed in by a hopper reaches the body too.
        drive.setSugarLevel(3);
        // The level is set to 3 and sugar is put into slot 0 the way a hopper would insert it. The
        // drive's level rises to 4, and the body's sugar count and tint match it at once, without
        // a tick.
        drive.setItem(0, new ItemStack(Items.SUGAR));
        assertEquals(4, body.getSugar());
        assertEquals(GhastDriveBlock.computeTint(4), body.getTint());
        // Each hand use takes one sugar and adds one to the level. The first use takes it to 5
        // with 4 sugar left, and the second fills it with 3 left. The third is refused with the
        // fully fueled line on the action bar and takes nothing.
        ItemStack sugar = new ItemStack(Items.SUGAR, 5);
        player.setItemInHand(InteractionHand.MAIN_HAND, sugar);
        assertEquals(InteractionResult.SUCCESS, body.interact(player, InteractionHand.MAIN_HAND, body.position()));
        assertEquals(5, drive.getSugarLevel());
        assertEquals(5, body.getSugar());
        assertEquals(GhastDriveBlock.computeTint(5), body.getTint());
        assertEquals(4, sugar.getCount());
        body.interact(player, InteractionHand.MAIN_HAND, body.position());
        // Full: refused with a line on the action bar, sugar kept.
        assertEquals(InteractionResult.FAIL, body.interact(player, InteractionHand.MAIN_HAND, body.position()));
        assertEquals("Drive is fully fueled.", player.overlayMessages.get(player.overlayMessages.size() - 1).getString());
        assertEquals(3, sugar.getCount());
        // Any other held item, here gunpowder, gives PASS.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GUNPOWDER));
        assertEquals(InteractionResult.PASS, body.interact(player, InteractionHand.MAIN_HAND, body.position()));

        // Breaking the drive removes its body within the same call, with no ticks needed, unlike
        // the flag's body, and leaves no block entity.
        player.gameMode.destroyBlock(drivePos);
        assertTrue(body.isRemoved());
        assertNull(LEVEL.getBlockEntity(drivePos));
    }

    @Test
    void ghastDriveTintRunsFromGreyToFullAndClamps() {
        // Each channel runs from grey 0x60 at no sugar to the full tint's channel. At 3, red is
        // 0x60 + 0x42 / 2 = 0x81, and green and blue are 0x60 + 0x83 / 2 = 0xA1 with integer
        // halving. Out-of-range levels clamp: -4 gives the tint for 0, and 9 gives the tint for 6.
        assertEquals(0xFF606060, GhastDriveBlock.computeTint(0));
        assertEquals(GhastDriveBodyEntity.TINT_FULL, GhastDriveBlock.computeTint(GhastDriveBlockEntity.MAX_SUGAR));
        // Half way: each channel half way between grey and full.
        assertEquals(0xFF000000 | (0x60 + (0xA2 - 0x60) / 2) << 16 | (0x60 + (0xE3 - 0x60) / 2) << 8 | (0x60 + (0xE3 - 0x60) / 2),
            GhastDriveBlock.computeTint(3));
        assertEquals(GhastDriveBlock.computeTint(0), GhastDriveBlock.computeTint(-4));
        assertEquals(GhastDriveBlock.computeTint(6), GhastDriveBlock.computeTint(9));
    }
}
