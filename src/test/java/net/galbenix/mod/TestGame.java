package net.galbenix.mod;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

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
        for (BlockPos p : BlockPos.betweenClosed(a, b)) level().setBlockAndUpdate(p.immutable(), block.defaultBlockState());
    }
}
