// Stand-in for Minecraft's FeatureFlags (net.minecraft.world.flag), written from the mod's callers.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.VANILLA;

    private FeatureFlags() {}
}
