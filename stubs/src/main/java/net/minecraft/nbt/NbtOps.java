// Stand-in for Minecraft's NbtOps (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }

    /**
     * Keeps the boxed type, so a Byte gives a ByteTag; the game's createNumeric turns any number
     * into a DoubleTag.
     */
    public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    public Tag createString(String value) { return StringTag.valueOf(value); }

    /**
     * Always gives a ListTag; the game's createList turns a stream of only bytes, ints or longs
     * into the matching array tag.
     */
    public Tag createList(Stream<Tag> values) { return new ListTag(values.collect(Collectors.toCollection(ArrayList::new))); }

    public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }

    public Tag createLongList(LongStream values) { return new LongArrayTag(values.toArray()); }

    public Tag createMap(Map<String, Tag> entries) { return new CompoundTag(new LinkedHashMap<>(entries)); }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<List<Tag>> getList(Tag input) {
        List<Tag> out = new ArrayList<>();
        if (input instanceof ListTag l) out.addAll(l);
        else if (input instanceof IntArrayTag a) for (int v : a.getAsArray()) out.add(IntTag.valueOf(v));
        else if (input instanceof LongArrayTag a) for (long v : a.getAsArray()) out.add(LongTag.valueOf(v));
        else if (input instanceof ByteArrayTag a) for (byte v : a.getAsArray()) out.add(ByteTag.valueOf(v));
        else return DataResult.error(() -> "Not a list: " + input);
        return DataResult.success(out);
    }

    public DataResult<Map<String, Tag>> getMapEntries(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a compound: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String k : c.keySet()) out.put(k, c.get(k));
        return DataResult.success(out);
    }

    /** Writes a tag into any other format. */
    public static <T> T convertTo(DynamicOps<T> ops, Tag tag) {
        if (ops == (Object) INSTANCE) {
            @SuppressWarnings("unchecked") T same = (T) tag.copy();
            return same;
        }
        if (tag instanceof ByteTag b) return ops.createByte(b.value());
        if (tag instanceof ShortTag s) return ops.createShort(s.value());
        if (tag instanceof IntTag i) return ops.createInt(i.value());
        if (tag instanceof LongTag l) return ops.createLong(l.value());
        if (tag instanceof FloatTag f) return ops.createFloat(f.value());
        if (tag instanceof DoubleTag d) return ops.createDouble(d.value());
        if (tag instanceof StringTag s) return ops.createString(s.value());
        if (tag instanceof IntArrayTag a) return ops.createIntList(IntStream.of(a.getAsArray()));
        if (tag instanceof LongArrayTag a) return ops.createLongList(LongStream.of(a.getAsArray()));
        // Writes bytes as a generic list of createByte values; the game passes the array to
        // createByteList instead.
        if (tag instanceof ByteArrayTag a) {
            List<T> l = new ArrayList<>();
            for (byte v : a.getAsArray()) l.add(ops.createByte(v));
            return ops.createList(l.stream());
        }
        if (tag instanceof ListTag l) return ops.createList(l.stream().map(t -> convertTo(ops, t)));
        if (tag instanceof CompoundTag c) {
            Map<String, T> m = new LinkedHashMap<>();
            for (String k : c.keySet()) m.put(k, convertTo(ops, c.get(k)));
            return ops.createMap(m);
        }
        return ops.empty();
    }

    /** Reads a value of any format as a tag. */
    public static <T> Tag convertFrom(DynamicOps<T> ops, T value) {
        if (value instanceof Tag t) return t;
        Optional<Map<String, T>> map = ops.getMapEntries(value).result();
        if (map.isPresent()) {
            CompoundTag c = new CompoundTag();
            map.get().forEach((k, v) -> c.put(k, convertFrom(ops, v)));
            return c;
        }
        Optional<String> s = ops.getStringValue(value).result();
        if (s.isPresent()) return StringTag.valueOf(s.get());
        Optional<Number> n = ops.getNumberValue(value).result();
        if (n.isPresent()) return INSTANCE.createNumeric(n.get());
        Optional<List<T>> list = ops.getList(value).result();
        if (list.isPresent()) {
            ListTag l = new ListTag();
            for (T v : list.get()) l.add(convertFrom(ops, v));
            return l;
        }
        return EndTag.INSTANCE;
    }
}
