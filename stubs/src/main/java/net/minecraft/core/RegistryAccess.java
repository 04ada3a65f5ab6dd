// Stand-in for Minecraft's RegistryAccess (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All registries of a game. The built-in ones come from BuiltInRegistries; data-driven ones (structures,
 * painting and cat variants, ...) are made empty on first request and filled by whoever registers into them.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    default Frozen freeze() { return this instanceof Frozen f ? f : fromRegistryOfRegistries(BuiltInRegistries.REGISTRY); }

    interface Frozen extends RegistryAccess {
    }

    /** Data-driven registries, shared by every RegistryAccess of this stand-in game. */
    final class Dynamic {
        static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

        private Dynamic() {}
    }

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        Map<ResourceKey<?>, Registry<?>> dynamic = Dynamic.REGISTRIES;
        return new Frozen() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<?> builtIn = root.getValue(key.identifier());
                if (builtIn != null) return Optional.of((Registry<E>) builtIn);
                return Optional.of((Registry<E>) dynamic.computeIfAbsent(key, k -> new MappedRegistry((ResourceKey) k)));
            }
        };
    }
}
