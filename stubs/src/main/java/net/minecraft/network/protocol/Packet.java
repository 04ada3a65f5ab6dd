// Stand-in for Minecraft's Packet (net.minecraft.network.protocol), written from the mod's callers.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message to the other side; here packets are plain value objects that the stand-in connection records. */
public interface Packet<T extends PacketListener> {
}
