// Stand-in for Minecraft's PacketListener (net.minecraft.network), written from the mod's callers.
package net.minecraft.network;

public interface PacketListener {
}
