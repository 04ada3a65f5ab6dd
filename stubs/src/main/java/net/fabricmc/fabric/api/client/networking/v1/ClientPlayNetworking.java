// Stand-in for Fabric API's ClientPlayNetworking (net.fabricmc.fabric.api.client.networking.v1), written from the mod's callers.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadRouting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client end of play-phase payloads: one receiver per payload type. The server side hands each
 * clientbound payload (decoded from the wire) to {@link #deliver}; {@link #send} passes
 * serverbound payloads to {@link #serverbound} (and keeps them in {@link #sent()}).
 */
public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static final List<CustomPacketPayload> SENT = new ArrayList<>();

    /** Where serverbound payloads go: over the stand-in wire to the server receivers. */
    public static Consumer<CustomPacketPayload> serverbound = PayloadRouting::toServer;

    private ClientPlayNetworking() {}

    /** Registers the receiver of a payload type; false if that type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        if (RECEIVERS.containsKey(type)) return false;
        RECEIVERS.put(type, handler);
        PayloadRouting.CLIENT_RECEIVERS.put(type.id(), ClientPlayNetworking::deliver);
        return true;
    }

    public static void send(CustomPacketPayload payload) {
        SENT.add(payload);
        if (serverbound != null) serverbound.accept(payload);
    }

    /** Every payload sent to the server so far, in order. */
    public static List<CustomPacketPayload> sent() {
        return SENT;
    }

    /** Runs the receiver registered for the payload's type; false when there is none. */
    @SuppressWarnings("unchecked")
    public static boolean deliver(CustomPacketPayload payload) {
        if (payload == null) return false;
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new Context() {
            @Override public Minecraft client() { return client; }
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
