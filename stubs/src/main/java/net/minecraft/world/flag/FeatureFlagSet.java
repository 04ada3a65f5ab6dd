// Stand-in for Minecraft's FeatureFlagSet (net.minecraft.world.flag), written from the mod's callers.
package net.minecraft.world.flag;

/** A set of enabled game features; everything here is plain vanilla. */
public final class FeatureFlagSet {
    static final FeatureFlagSet VANILLA = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
