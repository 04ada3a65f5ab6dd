// Stand-in helper for Minecraft's entity tracking towards the local client (no counterpart of this name): the entity packets in one step.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadRouting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

/**
 * What the server's entity tracker sends the client that plays in this process: when the local player starts
 * tracking an entity, a client copy (same type and id, spot, turn and synced data) joins the ClientLevel; each
 * level tick the copies take their entity's spot, turn and synced data; a removed entity's copy leaves.
 */
public final class LocalClientTracking {
    private LocalClientTracking() {}

    /** The player starts tracking the entity: the entity-add packet first (to the local client), then START_TRACKING fires. */
    public static void startTracking(Entity entity, ServerPlayer player) {
        ClientLevel client = clientLevel(entity);
        if (client != null && player == PayloadRouting.localPlayer && client.getEntity(entity.getId()) == null) {
            Entity copy = entity.getType().create(client, EntitySpawnReason.LOAD);
            if (copy != null) {
                copy.setId(entity.getId());
                copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                copy.getEntityData().copyValuesFrom(entity.getEntityData());
                client.addFreshEntity(copy);
            }
        }
        EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, player);
    }

    /** End of a level tick: each tracked entity's move, turn and synced data reach its client copy. */
    static void sendChanges(ServerLevel level) {
        ClientLevel client = clientLevel(level);
        if (client == null) return;
        for (Entity entity : level.getAllEntities()) {
            Entity copy = client.getEntity(entity.getId());
            if (copy == null || entity == PayloadRouting.localPlayer) continue;
            copy.setPos(entity.getX(), entity.getY(), entity.getZ());
            copy.setYRot(entity.getYRot());
            copy.setXRot(entity.getXRot());
            copy.getEntityData().copyValuesFrom(entity.getEntityData());
        }
    }

    /** The entity left the server level: its client copy is removed. */
    static void stopTracking(Entity entity) {
        ClientLevel client = clientLevel(entity);
        if (client != null && entity != PayloadRouting.localPlayer) {
            client.removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        }
    }

    private static ClientLevel clientLevel(Entity entity) {
        ServerLevel level = entity.level();
        return clientLevel(level);
    }

    /** The local client's level, when the local player plays in this level. */
    private static ClientLevel clientLevel(ServerLevel level) {
        ServerPlayer local = PayloadRouting.localPlayer;
        return local != null && local.level() == level ? Minecraft.getInstance().level : null;
    }
}
