// Stand-in for Minecraft's DataComponentType (net.minecraft.core.component), written from the mod's callers.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** A kind of data an item stack (or block entity) can carry; its name comes from BuiltInRegistries.DATA_COMPONENT_TYPE. */
public final class DataComponentType<T> {
    private final Codec<T> codec;

    private DataComponentType(Codec<T> codec) { this.codec = codec; }

    /** The codec for saving, or null if the component is not saved. */
    public Codec<T> codec() { return codec; }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    public static final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() { return new DataComponentType<>(codec); }
    }

    @Override
    public String toString() {
        Object id = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id != null ? id.toString() : "DataComponentType@" + Integer.toHexString(hashCode());
    }
}
