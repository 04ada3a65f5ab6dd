// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (net.minecraft.network.protocol.game), written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/** Adds players to the client's player list (here: which players). */
public record ClientboundPlayerInfoUpdatePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(players.stream().map(ServerPlayer::getUUID).toList());
    }
}
