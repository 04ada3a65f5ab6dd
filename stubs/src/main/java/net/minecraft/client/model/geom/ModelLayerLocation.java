// Stand-in for Minecraft's ModelLayerLocation (net.minecraft.client.model.geom), written from the mod's callers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {}
