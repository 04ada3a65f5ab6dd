// Stand-in for Minecraft's PlayerList (net.minecraft.server.players), written from the mod's callers.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.LocalClientTracking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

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

    /**
     * A player comes back as a new player object (after death when not alive, or alive out of the End): the old one
     * leaves its vehicle, its level and the list; the new one keeps the profile and the respawn point and stands at
     * that point (where the old one was if it has none), joins the list and the level, then
     * ServerPlayerEvents.AFTER_RESPAWN fires.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean alive) {
        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
        ServerLevel level = player.level();
        Vec3 pos = player.position();
        if (respawn != null && respawn.respawnData() != null && server.getLevel(respawn.respawnData().dimension()) != null) {
            level = server.getLevel(respawn.respawnData().dimension());
            BlockPos spawn = respawn.respawnData().pos();
            pos = new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
        player.stopRiding();
        player.level().removeEntityForTransfer(player);
        player.setRemoved(Entity.RemovalReason.CHANGED_DIMENSION);
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.setRespawnPosition(respawn, false);
        fresh.setPos(pos.x, pos.y, pos.z);
        int index = players.indexOf(player);
        if (index >= 0) players.set(index, fresh); else players.add(fresh);
        level.addFreshEntity(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, fresh, alive);
        return fresh;
    }

    /** Every player leaves (server stop). */
    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) remove(p);
    }
}
