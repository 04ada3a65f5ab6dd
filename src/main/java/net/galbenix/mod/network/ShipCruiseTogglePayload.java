/*
 * Declares a network payload that carries no fields, so its arrival is the whole message; it is
 * told apart from other payloads only by its namespaced type.
 */
package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Payload without data requesting a cruise toggle for a ship.
 */
public record ShipCruiseTogglePayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ShipCruiseTogglePayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("magicdrive", "ship_cruise_toggle"));
    /**
     * StreamCodec.unit writes no bytes and decodes to this single instance.
     */
    public static final StreamCodec<ByteBuf, ShipCruiseTogglePayload> CODEC = StreamCodec.unit(new ShipCruiseTogglePayload());

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
