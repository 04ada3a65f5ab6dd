/*
 * Carries six on/off driving inputs as one custom payload; CODEC writes them as booleans in
 * component order, and type() reports ID.
 */
package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Ship driving input: forward/backward/left/right plus ascend/descend.
 */
public record ShipControlPayload(
    boolean forward,
    boolean backward,
    boolean left,
    boolean right,
    boolean ascend,
    boolean descend
) implements CustomPacketPayload {

    /** Constructor without vertical input; ascend and descend are false. */
    public ShipControlPayload(boolean forward, boolean backward, boolean left, boolean right) {
        // Delegates to the canonical constructor, so the four-argument form always yields a
        // payload with both vertical inputs off, which encodes the same as one built with explicit
        // false values.
        this(forward, backward, left, right, false, false);
    }

    public static final Type<ShipControlPayload> ID = new Type<>(
        Identifier.fromNamespaceAndPath("magicdrive", "ship_control")
    );

    /**
     * Six booleans at one byte each make every message body exactly six bytes; the decoder always
     * calls the six-argument constructor, never the four-argument one.
     */
    public static final StreamCodec<ByteBuf, ShipControlPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, ShipControlPayload::forward,
        ByteBufCodecs.BOOL, ShipControlPayload::backward,
        ByteBufCodecs.BOOL, ShipControlPayload::left,
        ByteBufCodecs.BOOL, ShipControlPayload::right,
        ByteBufCodecs.BOOL, ShipControlPayload::ascend,
        ByteBufCodecs.BOOL, ShipControlPayload::descend,
        ShipControlPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
