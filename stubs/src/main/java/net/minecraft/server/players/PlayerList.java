// Stand-in for Minecraft's PlayerList (net.minecraft.server.players), written from the mod's callers.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.LocalClientTracking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** The online players, in join order. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    /**
     * A player joins: put into its level (if not there yet) and the list, gets its recipe book, starts tracking the
     * entities already in that level, then ServerPlayConnectionEvents.JOIN fires.
     */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        ServerLevel level = player.level();
        if (level.getEntity(player.getUUID()) == null) level.addFreshEntity(player);
        players.add(player);
        player.getRecipeBook().sendInitialRecipeBook(player);
        for (Entity e : level.getAllEntities()) {
            if (e != player) LocalClientTracking.startTracking(e, player);
        }
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), server);
    }

    /** A player leaves: ServerPlayConnectionEvents.DISCONNECT fires, then it leaves the list and its level. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
        player.level().removeEntityForTransfer(player);
    }

    /** Every player leaves (server stop). */
    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) remove(p);
    }
}
