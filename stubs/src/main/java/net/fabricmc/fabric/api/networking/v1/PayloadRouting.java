// Stand-in helper for Fabric API's networking (no public Fabric counterpart): hands payloads from one side to the other's receivers.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The wire between the stand-in server and the stand-in client. Every payload is encoded with the
 * codec registered for its direction and decoded again, so receivers get what the wire would carry.
 */
public final class PayloadRouting {
    private PayloadRouting() {
    }

    /** Client-side receivers by payload id; the client's ClientPlayNetworking puts its handlers here. */
    public static final Map<Identifier, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    /** Server-side receivers by payload id (ServerPlayNetworking.registerGlobalReceiver). */
    static final Map<Identifier, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new ConcurrentHashMap<>();

    /** The server player standing for the local client; ClientPlayNetworking.send sends as this player. */
    public static volatile ServerPlayer localPlayer;

    /** Server to client: encoded and decoded with the clientbound codec, then, when sent to the local player, given to the client receiver, if any. */
    public static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        CustomPacketPayload decoded = overWire(PayloadTypeRegistry.clientboundPlay(), payload);
        if (target != null && target.connection != null) target.connection.sentPayloads.add(decoded);
        Consumer<CustomPacketPayload> receiver = CLIENT_RECEIVERS.get(decoded.type().id());
        // Only the local client's own payloads reach its receivers.
        if (receiver != null && target == localPlayer) receiver.accept(decoded);
    }

    /** Client to server: encoded and decoded with the serverbound codec, then given to the server receiver as localPlayer. */
    public static void toServer(CustomPacketPayload payload) {
        toServer(localPlayer, payload);
    }

    /** Client to server as the given player. */
    @SuppressWarnings("unchecked")
    public static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        CustomPacketPayload decoded = overWire(PayloadTypeRegistry.serverboundPlay(), payload);
        ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload> handler =
                (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) SERVER_RECEIVERS.get(decoded.type().id());
        if (handler != null && sender != null) handler.receive(decoded, new ServerPlayNetworking.Context(sender));
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload overWire(PayloadTypeRegistry<ByteBuf> registry, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<ByteBuf, CustomPacketPayload> codec = (StreamCodec<ByteBuf, CustomPacketPayload>) registry.codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered for " + registry.name());
        }
        ByteBuf buf = Unpooled.buffer();
        try {
            codec.encode(buf, payload);
            CustomPacketPayload decoded = codec.decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " unread bytes");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }
}
