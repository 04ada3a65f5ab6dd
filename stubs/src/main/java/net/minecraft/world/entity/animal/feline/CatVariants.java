// Stand-in for Minecraft's CatVariants (net.minecraft.world.entity.animal.feline), written from the mod's callers.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla cat coats the mod names; each is put into the (shared) cat variant registry. */
public final class CatVariants {
    public static final ResourceKey<CatVariant> TABBY = create("tabby");
    public static final ResourceKey<CatVariant> RED = create("red");

    private CatVariants() {}

    private static ResourceKey<CatVariant> create(String name) {
        ResourceKey<CatVariant> key = ResourceKey.create(Registries.CAT_VARIANT, Identifier.withDefaultNamespace(name));
        Registry<CatVariant> registry =
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).lookupOrThrow(Registries.CAT_VARIANT);
        if (!registry.containsKey(key)) {
            Registry.register(registry, key, new CatVariant(Identifier.withDefaultNamespace("entity/cat/" + name)));
        }
        return key;
    }
}
