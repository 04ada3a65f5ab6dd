// Stand-in for Minecraft's ClientboundSetPassengersPacket (net.minecraft.network.protocol.game), written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

import java.util.List;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        List<Entity> list = vehicle.getPassengers();
        this.passengers = new int[list.size()];
        for (int i = 0; i < passengers.length; i++) passengers[i] = list.get(i).getId();
    }

    public int getVehicle() { return vehicle; }

    public int[] getPassengers() { return passengers; }
}
