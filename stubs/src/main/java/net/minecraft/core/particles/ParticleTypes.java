// Stand-in for Minecraft's ParticleTypes (net.minecraft.core.particles), written from the mod's callers.
package net.minecraft.core.particles;

/**
 * Types here are plain named objects, not entries of a particle type registry as in the game.
 */
public final class ParticleTypes {
    public static final SimpleParticleType BUBBLE = new SimpleParticleType("bubble");
    public static final SimpleParticleType BUBBLE_COLUMN_UP = new SimpleParticleType("bubble_column_up");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion");
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>("item");
    public static final SimpleParticleType ITEM_SNOWBALL = new SimpleParticleType("item_snowball");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");

    private ParticleTypes() {}
}
