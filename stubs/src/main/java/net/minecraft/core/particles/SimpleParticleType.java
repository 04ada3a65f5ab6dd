// Stand-in for Minecraft's SimpleParticleType (net.minecraft.core.particles), written from the mod's callers.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    protected SimpleParticleType(String name) { super(name); }

    @Override
    public SimpleParticleType getType() { return this; }
}
