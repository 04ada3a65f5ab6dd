// Stand-in for Minecraft's ServerGamePacketListenerImpl (net.minecraft.server.network), written from the mod's callers.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection stand-in: keeps every packet sent to it, in order. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** Every packet sent to this player, oldest first. */
    public final List<Packet<?>> sentPackets = new ArrayList<>();
    /** Every mod payload sent to this player (as decoded off the wire), oldest first. */
    public final List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> sentPayloads = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public void send(Packet<?> packet) { sentPackets.add(packet); }

    /** The client reports a move: the server moves the player there through Entity.move, blocks stopping it. */
    public void handleMovePlayer(net.minecraft.network.protocol.game.ServerboundMovePlayerPacket packet) {
        player.move(net.minecraft.world.entity.MoverType.PLAYER, new net.minecraft.world.phys.Vec3(
                packet.x() - player.getX(), packet.y() - player.getY(), packet.z() - player.getZ()));
    }
}
