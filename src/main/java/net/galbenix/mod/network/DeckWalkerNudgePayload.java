/*
 * Defines a custom network payload whose five fields CODEC writes in declaration order and
 * rebuilds through the record constructor, with ID naming it for registration.
 */
package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Nudge for a deck-walker: a translation delta ({@code dx}, {@code dy}, {@code dz}),
 * a yaw delta and a debug flag.
 */
public record DeckWalkerNudgePayload(double dx, double dy, double dz, float yawDelta, boolean debug)
    implements CustomPacketPayload {

    public static final Type<DeckWalkerNudgePayload> ID = new Type<>(
        Identifier.fromNamespaceAndPath("magicdrive", "deck_walker_nudge"));

    /**
     * Order matters here: decoding reads three doubles, a float and then a boolean, and passes
     * them to the constructor by position, so reordering these entries changes the wire format.
     */
    public static final StreamCodec<ByteBuf, DeckWalkerNudgePayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.DOUBLE, DeckWalkerNudgePayload::dx,
        ByteBufCodecs.DOUBLE, DeckWalkerNudgePayload::dy,
        ByteBufCodecs.DOUBLE, DeckWalkerNudgePayload::dz,
        ByteBufCodecs.FLOAT,  DeckWalkerNudgePayload::yawDelta,
        ByteBufCodecs.BOOL,   DeckWalkerNudgePayload::debug,
        DeckWalkerNudgePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
