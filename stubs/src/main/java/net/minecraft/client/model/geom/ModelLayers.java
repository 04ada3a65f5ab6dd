// Stand-in for Minecraft's ModelLayers (net.minecraft.client.model.geom), written from the mod's callers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation HAPPY_GHAST =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("minecraft", "happy_ghast"), "main");

    private ModelLayers() {}
}
