// Stand-in for Minecraft's ItemParticleOption (net.minecraft.core.particles), written from the mod's callers.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;

public record ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) implements ParticleOptions {
    @Override
    public ParticleType<ItemParticleOption> getType() { return type; }
}
