// Stand-in for Minecraft's PoiTypes (net.minecraft.world.entity.ai.village.poi), written from the mod's callers.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla POI types used here. */
public final class PoiTypes {
    static final ResourceKey<Registry<PoiType>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("point_of_interest_type"));

    public static final ResourceKey<PoiType> NETHER_PORTAL = create("nether_portal");

    private PoiTypes() {}

    private static ResourceKey<PoiType> create(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }
}
