// Stand-in for Minecraft's CatVariants (net.minecraft.world.entity.animal.feline), written from the mod's callers.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla cat coats the mod names. */
public final class CatVariants {
    public static final ResourceKey<CatVariant> TABBY = create("tabby");
    public static final ResourceKey<CatVariant> RED = create("red");

    private CatVariants() {}

    private static ResourceKey<CatVariant> create(String name) {
        return ResourceKey.create(Registries.CAT_VARIANT, Identifier.withDefaultNamespace(name));
    }
}
