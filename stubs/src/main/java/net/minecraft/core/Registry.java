// Stand-in for Minecraft's Registry (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.Set;

public interface Registry<T> extends HolderLookup.RegistryLookup<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    boolean containsKey(Identifier id);

    boolean containsKey(ResourceKey<T> key);

    Set<Identifier> keySet();

    Optional<Holder.Reference<T>> get(Identifier id);

    /** Stand-in helper: whether the value is in the tag (tags added in code or read from data/<ns>/tags/... on the class path). */
    boolean isInTag(TagKey<T> tag, T value);

    /** Stand-in helper: puts a value into a tag. */
    void addToTag(TagKey<T> tag, T value);

    /** Stand-in helper: stores the value under the key; what the static register methods call. */
    <V extends T> V registerValue(ResourceKey<T> key, V value);

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, Identifier.parse(name), value);
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ResourceKey<V> key = ResourceKey.create((ResourceKey<? extends Registry<V>>) registry.key(), id);
        return registry.registerValue(key, value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.registerValue(key, value);
    }
}
