// Stand-in for Minecraft's ClientboundSetPassengersPacket (net.minecraft.network.protocol.game), written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

import java.util.List;

/** A vehicle's entity id and its passengers' ids. */
public record ClientboundSetPassengersPacket(int vehicle, List<Integer> passengers) implements Packet<ClientGamePacketListener> {
    public ClientboundSetPassengersPacket(Entity vehicle) {
        this(vehicle.getId(), vehicle.getPassengers().stream().map(Entity::getId).toList());
    }
}
