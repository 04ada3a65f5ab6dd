// Stand-in for Minecraft's ParticleType (net.minecraft.core.particles), written from the mod's callers.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String name;

    protected ParticleType(String name) { this.name = name; }

    @Override
    public String toString() { return "ParticleType[" + name + "]"; }
}
