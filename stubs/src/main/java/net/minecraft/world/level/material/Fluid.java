// Stand-in for Minecraft's Fluid (net.minecraft.world.level.material), written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final String family;
    private final boolean source;
    private final FluidState defaultState;

    Fluid(String name, String family, boolean source) {
        this.name = name;
        this.family = family;
        this.source = source;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSource() {
        return source;
    }

    public boolean is(TagKey<Fluid> tag) {
        // Only the tag path is compared with the family here; Minecraft checks real tag
        // membership.
        String path = tag.location().getPath();
        return !family.isEmpty() && path.equals(family);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
