// Stand-in for Minecraft's DataComponentMap (net.minecraft.core.component), written from the mod's callers.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A fixed set of component values. */
public final class DataComponentMap implements DataComponentGetter {
    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) { this.values = Collections.unmodifiableMap(values); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type);
            else values.put(type, value);
            return this;
        }

        public DataComponentMap build() { return new DataComponentMap(new LinkedHashMap<>(values)); }
    }

    @Override
    public boolean equals(Object o) { return o instanceof DataComponentMap m && values.equals(m.values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
