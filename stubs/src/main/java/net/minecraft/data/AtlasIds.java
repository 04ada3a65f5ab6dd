// Stand-in for Minecraft's AtlasIds (net.minecraft.data), written from the mod's callers.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    public static final Identifier PAINTINGS = Identifier.withDefaultNamespace("paintings");

    private AtlasIds() {}
}
