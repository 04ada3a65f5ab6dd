/*
 * Carries an ordered list of text lines as one custom payload, encoded by CODEC and tagged by ID.
 */
package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Engage readout: each entry of {@code lines} is one line of text, in order.
 */
public record EngageReadoutPayload(List<String> lines) implements CustomPacketPayload {

    public static final Type<EngageReadoutPayload> ID = new Type<>(
        Identifier.fromNamespaceAndPath("magicdrive", "engage_readout"));

    /**
     * Writes the list length followed by each string as UTF-8, and the decoded list keeps the
     * original order; an empty list encodes as just a zero length.
     */
    public static final StreamCodec<ByteBuf, EngageReadoutPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), EngageReadoutPayload::lines,
        EngageReadoutPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
