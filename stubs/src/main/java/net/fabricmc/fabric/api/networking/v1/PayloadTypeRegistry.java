// Stand-in for Fabric API's PayloadTypeRegistry (networking v1), written from the mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Codecs of the payload types of one direction, by payload id. */
public final class PayloadTypeRegistry<B extends ByteBuf> {
    private static final PayloadTypeRegistry<ByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");
    private static final PayloadTypeRegistry<ByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");

    private final String name;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<ByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry<ByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    /** Registers the codec of a payload type; registering the same codec again is harmless, another one throws. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        StreamCodec<? super B, ? extends CustomPacketPayload> old = codecs.putIfAbsent(type.id(), codec);
        if (old != null && old != codec) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered for " + name);
        }
    }

    /** The codec registered for this id, or null. */
    public StreamCodec<? super B, ? extends CustomPacketPayload> codec(Identifier id) {
        return codecs.get(id);
    }

    String name() {
        return name;
    }
}
