/*
 * Defines a field-less custom payload whose arrival alone is the message.
 */
package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Empty-hand use on a ship. Carries no fields.
 */
public record ShipEmptyHandUsePayload() implements CustomPacketPayload {

    public static final Type<ShipEmptyHandUsePayload> ID = new Type<>(
        Identifier.fromNamespaceAndPath("magicdrive", "ship_empty_hand_use")
    );

    /**
     * A unit codec writes no bytes and decodes to this one shared instance, so the receiver gets
     * the same object each time.
     */
    public static final StreamCodec<ByteBuf, ShipEmptyHandUsePayload> CODEC =
        StreamCodec.unit(new ShipEmptyHandUsePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
