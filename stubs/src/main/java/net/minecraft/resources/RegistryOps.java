// Stand-in for Minecraft's RegistryOps (net.minecraft.resources), written from the mod's callers.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** DynamicOps that also carry the registries (for codecs that need them); everything else is delegated. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * The registries are stored, but no method in this stub reads them. The game's RegistryOps
     * uses them to give codecs a registry's holder owner and element getter.
     */
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    public T empty() { return delegate.empty(); }

    public T createNumeric(Number value) { return delegate.createNumeric(value); }

    public T createByte(byte value) { return delegate.createByte(value); }

    public T createShort(short value) { return delegate.createShort(value); }

    public T createInt(int value) { return delegate.createInt(value); }

    public T createLong(long value) { return delegate.createLong(value); }

    public T createFloat(float value) { return delegate.createFloat(value); }

    public T createDouble(double value) { return delegate.createDouble(value); }

    public T createBoolean(boolean value) { return delegate.createBoolean(value); }

    public T createString(String value) { return delegate.createString(value); }

    public T createList(Stream<T> values) { return delegate.createList(values); }

    public T createIntList(IntStream values) { return delegate.createIntList(values); }

    public T createLongList(LongStream values) { return delegate.createLongList(values); }

    public T createMap(Map<String, T> entries) { return delegate.createMap(entries); }

    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }

    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    public DataResult<List<T>> getList(T input) { return delegate.getList(input); }

    public DataResult<Map<String, T>> getMapEntries(T input) { return delegate.getMapEntries(input); }
}
