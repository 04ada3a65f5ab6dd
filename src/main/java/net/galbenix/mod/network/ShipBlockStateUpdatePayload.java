/*
 * Carries three ints, a ship id, an index and a new block state id, as one custom payload
 * serialized by CODEC and tagged by ID.
 */
package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Block-state update for a single block of a ship, instead of resending
 * the whole {@link ShipBlocksPayload}.
 */
public record ShipBlockStateUpdatePayload(
    int shipEntityId,
    int blockIndex,
    int blockStateId
) implements CustomPacketPayload {

    public static final Type<ShipBlockStateUpdatePayload> ID = new Type<>(
        Identifier.fromNamespaceAndPath("magicdrive", "ship_block_state_update"));

    /**
     * All three values are variable-length ints, so small indices and state ids cost one or two
     * bytes each; for example, a block state id of 300 takes two bytes.
     */
    public static final StreamCodec<ByteBuf, ShipBlockStateUpdatePayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, ShipBlockStateUpdatePayload::shipEntityId,
        ByteBufCodecs.VAR_INT, ShipBlockStateUpdatePayload::blockIndex,
        ByteBufCodecs.VAR_INT, ShipBlockStateUpdatePayload::blockStateId,
        ShipBlockStateUpdatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
