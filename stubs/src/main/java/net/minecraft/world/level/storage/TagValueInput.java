// Stand-in for Minecraft's TagValueInput (net.minecraft.world.level.storage), written from the mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** A ValueInput that reads from a CompoundTag. */
public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider registries;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag input) {
        this.reporter = reporter;
        this.registries = registries;
        this.ops = registries.createSerializationContext(NbtOps.INSTANCE);
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, registries, tag);
    }

    /**
     * Nested readers share this reporter unchanged. Minecraft gives each child reader a reporter
     * scoped to its field name, so problems found there carry the field path.
     */
    private ValueInput wrap(CompoundTag tag) { return new TagValueInput(reporter, registries, tag); }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) return Optional.empty();
        DataResult<T> r = codec.parse(ops, tag);
        if (r.isError()) reporter.report("Failed to read field '" + key + "': " + r.error().get().message());
        return r.result();
    }

    @Override
    public Optional<ValueInput> child(String key) { return input.getCompound(key).map(this::wrap); }

    private ValueInputList inputList(ListTag list) {
        List<ValueInput> items = new ArrayList<>();
        for (Tag t : list) if (t instanceof CompoundTag c) items.add(wrap(c));
        return new ValueInputList() {
            public boolean isEmpty() { return items.isEmpty(); }

            public Stream<ValueInput> stream() { return items.stream(); }

            public Iterator<ValueInput> iterator() { return items.iterator(); }
        };
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) { return inputList(input.getListOrEmpty(key)); }

    private <T> TypedInputList<T> typedList(String key, ListTag list, Codec<T> codec) {
        List<T> items = new ArrayList<>();
        for (Tag t : list) {
            DataResult<T> r = codec.parse(ops, t);
            if (r.isSuccess()) items.add(r.getOrThrow());
            else reporter.report("Failed to read list '" + key + "' element: " + r.error().get().message());
        }
        return new TypedInputList<T>() {
            public boolean isEmpty() { return items.isEmpty(); }

            public Stream<T> stream() { return items.stream(); }

            public Iterator<T> iterator() { return items.iterator(); }
        };
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) { return typedList(key, input.getListOrEmpty(key), codec); }

    @Override
    public boolean getBooleanOr(String key, boolean d) { return input.getBooleanOr(key, d); }

    @Override
    public byte getByteOr(String key, byte d) { return input.getByteOr(key, d); }

    @Override
    public int getShortOr(String key, short d) { return input.getShortOr(key, d); }

    @Override
    public int getIntOr(String key, int d) { return input.getIntOr(key, d); }

    @Override
    public long getLongOr(String key, long d) { return input.getLongOr(key, d); }

    @Override
    public float getFloatOr(String key, float d) { return input.getFloatOr(key, d); }

    @Override
    public double getDoubleOr(String key, double d) { return input.getDoubleOr(key, d); }

    @Override
    public Optional<String> getString(String key) { return input.getString(key); }

    @Override
    public String getStringOr(String key, String d) { return input.getStringOr(key, d); }

    @Override
    public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }
}
