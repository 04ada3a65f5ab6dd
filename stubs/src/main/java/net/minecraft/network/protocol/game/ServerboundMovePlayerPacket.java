// Stand-in for Minecraft's ServerboundMovePlayerPacket (net.minecraft.network.protocol.game), written for the host's move handling.
package net.minecraft.network.protocol.game;

/** Where a player's client says the player now is. */
public record ServerboundMovePlayerPacket(double x, double y, double z, boolean onGround) {
}
