// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec.Simple<CompoundTag>("CompoundTag") {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(NbtOps.convertTo(ops, input));
        }

        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            Tag tag = NbtOps.convertFrom(ops, input);
            return tag instanceof CompoundTag c ? DataResult.success(c.copy()) : DataResult.error(() -> "Not a compound tag: " + tag);
        }
    };

    private final Map<String, Tag> tags;

    /**
     * Keeps insertion order in a LinkedHashMap, so write and toString follow it; the game backs
     * compounds with a hash map, whose order is unrelated to insertion.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public byte getId() { return TAG_COMPOUND; }

    public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public Set<String> keySet() { return Collections.unmodifiableSet(tags.keySet()); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public Tag get(String key) { return tags.get(key); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void remove(String key) { tags.remove(key); }

    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }

    public void putShort(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }

    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }

    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }

    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }

    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }

    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }

    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }

    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    private Optional<Number> number(String key) {
        Tag t = tags.get(key);
        return t instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
    }

    public Optional<Byte> getByte(String key) { return number(key).map(Number::byteValue); }

    public Optional<Short> getShort(String key) { return number(key).map(Number::shortValue); }

    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }

    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }

    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }

    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }

    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }

    public Optional<String> getString(String key) { return Optional.ofNullable(tags.get(key)).flatMap(Tag::asString); }

    public byte getByteOr(String key, byte d) { return getByte(key).orElse(d); }

    public short getShortOr(String key, short d) { return getShort(key).orElse(d); }

    public int getIntOr(String key, int d) { return getInt(key).orElse(d); }

    public long getLongOr(String key, long d) { return getLong(key).orElse(d); }

    public float getFloatOr(String key, float d) { return getFloat(key).orElse(d); }

    public double getDoubleOr(String key, double d) { return getDouble(key).orElse(d); }

    public boolean getBooleanOr(String key, boolean d) { return getBoolean(key).orElse(d); }

    public String getStringOr(String key, String d) { return getString(key).orElse(d); }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? Optional.of(t.getAsArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag t ? Optional.of(t) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    @Override
    public boolean equals(Object o) { return this == o || (o instanceof CompoundTag c && tags.equals(c.tags)); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Keys print as they stand; the game's SNBT quotes any key with characters outside its
     * unquoted set.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
