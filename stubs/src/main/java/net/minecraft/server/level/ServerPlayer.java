// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level), written from the mod's callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.fabricmc.fabric.api.networking.v1.PayloadRouting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.MenuProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;

/** A player on the server: its connection stand-in and its respawn point. */
public class ServerPlayer extends Player {
    /** Where the player respawns: the spot and whether it is kept without a bed/anchor. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private RespawnConfig respawnConfig;
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public MinecraftServer getServer() { return server; }

    /** Sends a chat line, or an action-bar line when {@code overlay}. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message);
        else sendSystemMessage(message);
    }

    /** Opens the menu; when this is the local client's player, that client opens its screen on it. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && this == PayloadRouting.localPlayer) {
            MenuScreens.create(containerMenu.getType(), Minecraft.getInstance(), id.getAsInt(), provider.getDisplayName());
        }
        return id;
    }

    public ServerRecipeBook getRecipeBook() { return recipeBook; }

    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        this.respawnConfig = config;
    }
}
