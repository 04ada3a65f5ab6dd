// Stand-in for Fabric API's ServerPlayNetworking (networking v1), written from the mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** Registers the server's receiver for a payload type; false if one is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return PayloadRouting.SERVER_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends a payload to a player's client: it reaches the client-side receiver of its type. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRouting.toClient(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a server receiver learns besides the payload: the sending player. */
    public record Context(ServerPlayer player) {
    }
}
