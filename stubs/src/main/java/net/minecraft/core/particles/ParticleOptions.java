// Stand-in for Minecraft's ParticleOptions (net.minecraft.core.particles), written from the mod's callers.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
