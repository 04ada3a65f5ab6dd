/*
 * Carries two entity ids as one custom payload, encoded by CODEC and matched to its registration
 * by ID.
 */
package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A snapped lead between a ship and a mob, identified by their entity ids.
 */
public record LeashSnapPayload(int shipEntityId, int mobEntityId) implements CustomPacketPayload {

    public static final Type<LeashSnapPayload> ID = new Type<>(
        Identifier.fromNamespaceAndPath("magicdrive", "leash_snap"));

    /**
     * Both ids are written as variable-length ints, ship first and then mob; a negative id still
     * round-trips but takes five bytes.
     */
    public static final StreamCodec<ByteBuf, LeashSnapPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, LeashSnapPayload::shipEntityId,
        ByteBufCodecs.VAR_INT, LeashSnapPayload::mobEntityId,
        LeashSnapPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
