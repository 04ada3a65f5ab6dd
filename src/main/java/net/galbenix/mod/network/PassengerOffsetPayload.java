/*
 * Carries a ship id, a passenger id and a three-axis offset as one custom payload; CODEC
 * serializes them and type() reports ID.
 */
package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Offset of a passenger relative to the ship it is on.
 */
public record PassengerOffsetPayload(
    int shipEntityId,
    int passengerEntityId,
    double offsetX,
    double offsetY,
    double offsetZ
) implements CustomPacketPayload {

    public static final Type<PassengerOffsetPayload> ID = new Type<>(
        Identifier.fromNamespaceAndPath("magicdrive", "passenger_offset"));

    /**
     * Writes the two ids as variable-length ints and the offset as full-precision doubles, in this
     * order; the decoder passes them to the canonical constructor in that same order, so these
     * entries must stay aligned with the record components.
     */
    public static final StreamCodec<ByteBuf, PassengerOffsetPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, PassengerOffsetPayload::shipEntityId,
        ByteBufCodecs.VAR_INT, PassengerOffsetPayload::passengerEntityId,
        ByteBufCodecs.DOUBLE, PassengerOffsetPayload::offsetX,
        ByteBufCodecs.DOUBLE, PassengerOffsetPayload::offsetY,
        ByteBufCodecs.DOUBLE, PassengerOffsetPayload::offsetZ,
        PassengerOffsetPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
