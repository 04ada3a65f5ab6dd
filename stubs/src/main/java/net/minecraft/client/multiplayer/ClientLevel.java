// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer), written from the mod's callers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;

/**
 * The client's copy of a level: blocks and entities as in Level, plus the spawned particles (kept
 * in a list) and the client hooks (entity unload event).
 */
public class ClientLevel extends Level implements BlockAndTintGetter {
    /** One particle spawned on this level. */
    public record Particle(ParticleOptions options, boolean overrideLimiter, boolean alwaysShow,
                           double x, double y, double z, double dx, double dy, double dz) {}

    private final List<Particle> particles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Entities the renderer walks this frame. */
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return dimension() == Level.NETHER ? CardinalLighting.NETHER : CardinalLighting.DEFAULT;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(particle, false, false, x, y, z, dx, dy, dz));
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
                            double z, double dx, double dy, double dz) {
        particles.add(new Particle(particle, overrideLimiter, alwaysShow, x, y, z, dx, dy, dz));
    }

    /** One client tick of the level: game time advances, entities tick, removed ones leave. */
    public void tick() {
        setGameTime(getGameTime() + 1);
        tickEntities();
    }

    /** The server said the entity is gone: it leaves at once. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = entitiesById.get(id);
        if (e == null) return;
        if (!e.isRemoved()) e.setRemoved(reason);
        removeEntityForTransfer(e);
        onEntityRemoved(e);
    }

    @Override
    protected void onEntityRemoved(Entity entity) {
        ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }
}
