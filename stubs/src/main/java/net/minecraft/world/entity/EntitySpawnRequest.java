// Stand-in for Minecraft's EntitySpawnRequest (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

/** How an entity is being created: the reason, and a flag passed along with it. */
public record EntitySpawnRequest(EntitySpawnReason reason, boolean flag) {
}
