// Stand-in for Fabric API's ClientEntityEvents (net.fabricmc.fabric.api.client.event.lifecycle.v1), written from the mod's callers.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientEntityEvents {
    /** Fired when an entity leaves the client's level (see ClientLevel.removeEntity). */
    public static final Event<Unload> ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            listeners -> (entity, level) -> {
                for (Unload l : listeners) l.onUnload(entity, level);
            });

    private ClientEntityEvents() {}

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ClientLevel level);
    }
}
