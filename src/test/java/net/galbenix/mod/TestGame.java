package net.galbenix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.galbenix.mod.block.SailBlock;
import net.galbenix.mod.entity.ShipEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The game as the start makes it, once per test run: the mod initialised, then a server with its overworld. */
final class TestGame {
    static final MinecraftServer SERVER = Main.boot(false);

    private TestGame() {}

    static ServerLevel level() {
        return SERVER.overworld();
    }

    /** A player who has joined the server, standing at the given spot. */
    static ServerPlayer join(String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(SERVER, level(),
            new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.setPos(x, y, z);
        SERVER.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private static ServerPlayer localPlayer;

    /**
     * The client on top of the booted server, once per run: the client entrypoints (as Main does with --client)
     * and the local player joined far from every test's spot. Returns the server player the client plays as.
     */
    static synchronized ServerPlayer client() {
        if (localPlayer == null) {
            Main.initializeClient();
            localPlayer = Main.joinLocalClient(SERVER, -90000.5, 64, -90000.5);
        }
        return localPlayer;
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) SERVER.tickServer();
    }

    /** Fills the box between two corners with one block. */
    static void fill(BlockPos a, BlockPos b, Block block) {
        fill(level(), a, b, block);
    }

    static void fill(ServerLevel level, BlockPos a, BlockPos b, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(a, b)) level.setBlockAndUpdate(p.immutable(), block.defaultBlockState());
    }

    /** A 3x5 oak-plank deck at y=63 on water, the drive at (x, 64, z) facing north, a sail aft. */
    static BlockPos hull(int x, int z) {
        return hull(level(), x, z, Blocks.WATER, Blocks.OAK_PLANKS);
    }

    /** A 3x5 deck of {@code deck} at y=63 on {@code fluid} (y 58..62), the drive at (x, 64, z), a sail aft. */
    static BlockPos hull(ServerLevel level, int x, int z, Block fluid, Block deck) {
        fill(level, new BlockPos(x - 8, 58, z - 10), new BlockPos(x + 8, 62, z + 10), fluid);
        fill(level, new BlockPos(x - 1, 63, z - 2), new BlockPos(x + 1, 63, z + 2), deck);
        BlockPos drive = new BlockPos(x, 64, z);
        level.setBlockAndUpdate(drive, MagicDriveMod.MAGIC_DRIVE_BLOCK.defaultBlockState());
        // One sail, free along its facing, gives the hull thrust.
        level.setBlockAndUpdate(new BlockPos(x, 64, z + 2),
            MagicDriveMod.SAIL_BLOCK.defaultBlockState().setValue(SailBlock.FACING, Direction.EAST));
        return drive;
    }

    /** The player's empty-hand use of the drive, as the game makes it. */
    static InteractionResult use(ServerLevel level, BlockPos drive, ServerPlayer player) {
        return level.getBlockState(drive).useWithoutItem(level, player,
            new BlockHitResult(Vec3.atCenterOf(drive), Direction.UP, drive, false));
    }

    static ShipEntity assemble(BlockPos drive, ServerPlayer player) {
        return assemble(level(), drive, player);
    }

    /** The player uses the drive; the one ship it assembled. */
    static ShipEntity assemble(ServerLevel level, BlockPos drive, ServerPlayer player) {
        use(level, drive, player);
        List<ShipEntity> ships = level.getEntitiesOfClass(ShipEntity.class, new AABB(drive).inflate(20));
        assertEquals(1, ships.size());
        return ships.get(0);
    }
}
