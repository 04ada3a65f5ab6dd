package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.galbenix.mod.cannon.CannonBallistics;
import net.galbenix.mod.network.ShipBlocksPayload;
import net.galbenix.mod.ship.BedSpawnMigrationState;
import net.galbenix.mod.ship.CapturedItemFrame;
import net.galbenix.mod.ship.CapturedPainting;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rules that the later jobs rest on: ship data on the wire, bed-spawn migration, cannon ballistics. */
class FoundationRulesTest {

    @Test
    void shipBlocksPayloadGivesBackItsBlocksThroughTheCodec() {
        CompoundTag chest = new CompoundTag();
        chest.putString("id", "minecraft:smoker");
        chest.putString("Items", "secret");
        chest.putString("CustomName", "Hold");
        BlockState furnace = Blocks.FURNACE.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST);
        List<StoredBlock> blocks = List.of(
            new StoredBlock(new BlockPos(0, 0, 0), Blocks.OAK_PLANKS.defaultBlockState(), null),
            new StoredBlock(new BlockPos(-1, 2, 3), furnace, null),
            new StoredBlock(new BlockPos(1, 0, 0), Blocks.SMOKER.defaultBlockState(), chest));
        CapturedPainting painting = new CapturedPainting(new Vec3(0.5, 1.0, -0.0625), Direction.EAST,
            Identifier.withDefaultNamespace("kebab"), 1, 1);
        CapturedItemFrame frame = new CapturedItemFrame(new Vec3(1.0, 1.5, 0.0), Direction.UP,
            new ItemStack(Items.SUGAR, 2), 3, true);
        RegistryAccess registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

        CompoundTag data = ShipBlocksPayload.buildData(blocks, new AABB(-1, 0, 0, 2, 3, 4), List.of(painting),
            List.of(frame), List.of(new int[]{7, 1, 2, 3}), ShipMode.LAVA.name(), 62, registries);
        ByteBuf buf = Unpooled.buffer();
        ShipBlocksPayload.CODEC.encode(buf, new ShipBlocksPayload(42, data));
        ShipBlocksPayload back = ShipBlocksPayload.CODEC.decode(buf);

        assertEquals(42, back.entityId());
        List<StoredBlock> got = back.extractBlocks();
        assertEquals(3, got.size());
        assertEquals(blocks.get(0), got.get(0));
        assertEquals(blocks.get(1), got.get(1));
        assertEquals(Blocks.SMOKER.defaultBlockState(), got.get(2).blockState());
        // The client copy keeps the block entity's name but not its server-only inventory.
        assertEquals("Hold", got.get(2).blockEntityNbt().getStringOr("CustomName", ""));
        assertFalse(got.get(2).blockEntityNbt().contains("Items"));
        assertEquals(ShipMode.LAVA, back.extractShipMode());
        assertEquals(62, back.extractFluidSurfaceY());
        assertEquals(new AABB(-1, 0, 0, 2, 3, 4), back.extractCollisionBox());
        assertEquals(List.of(painting), back.extractPaintings());
        CapturedItemFrame frameBack = back.extractItemFrames(registries).get(0);
        assertEquals(Items.SUGAR, frameBack.stack().getItem());
        assertEquals(2, frameBack.stack().getCount());
        assertEquals(List.of(3, true, Direction.UP), List.of(frameBack.rotation(), frameBack.glow(), frameBack.facing()));
        assertEquals(List.of(7, 1, 2, 3), java.util.Arrays.stream(back.extractLeashPairs().get(0)).boxed().toList());
    }

    @Test
    void bedSpawnMigrationFollowsMovesAndSurvivesSaveAndLoad() {
        BedSpawnMigrationState state = new BedSpawnMigrationState();
        BlockPos a = new BlockPos(10, 64, 10);
        BlockPos b = new BlockPos(30, 64, 10);
        BlockPos c = new BlockPos(30, 64, 50);
        state.record(a, b);
        state.record(b, c);
        assertEquals(c, state.resolve(a));
        assertEquals(c, state.resolve(b));
        assertNull(state.resolve(new BlockPos(0, 0, 0)));
        assertTrue(state.isDirty());

        Tag saved = BedSpawnMigrationState.TYPE.codec().encodeStart(NbtOps.INSTANCE, state).getOrThrow();
        BedSpawnMigrationState loaded = BedSpawnMigrationState.TYPE.codec().parse(NbtOps.INSTANCE, saved).getOrThrow();
        assertEquals(c, loaded.resolve(a));
        assertNull(loaded.resolve(c));
    }

    @Test
    void cannonBallisticsGivesTheDocumentedLaunch() {
        assertEquals(0.98, CannonBallistics.speedForCharge(1), 1e-9);
        assertEquals(2.15, CannonBallistics.speedForCharge(10), 1e-9);
        double range = CannonBallistics.rangeForCharge(4, 0.0);
        assertTrue(range > 0);
        // The best charge for a charge's own range is that charge.
        assertEquals(4.0, CannonBallistics.bestChargeForDistance(range, 0.0), 1e-9);
        assertEquals(CannonBallistics.MAX_CHARGE, CannonBallistics.bestChargeForDistance(1e6, 0.0), 1e-9);
        // A plane far above the mouth is never reached.
        assertEquals(-1.0, CannonBallistics.rangeForSpeed(0.98, -50.0), 1e-9);
    }
}
