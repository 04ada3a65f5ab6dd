// Stand-in for Minecraft's Filterable (net.minecraft.server.network), written from the mod's callers.
package net.minecraft.server.network;

import java.util.Optional;

/** A text value with an optional filtered (chat-filter) version. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    public T get(boolean filterEnabled) {
        return filterEnabled ? filtered.orElse(raw) : raw;
    }
}
