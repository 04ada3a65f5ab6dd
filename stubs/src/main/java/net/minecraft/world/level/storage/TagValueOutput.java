// Stand-in for Minecraft's TagValueOutput (net.minecraft.world.level.storage), written from the mod's callers.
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

/** A ValueOutput that writes into a CompoundTag. */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag output) {
        this.reporter = reporter;
        this.ops = ops;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, registries.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    public CompoundTag buildResult() { return output; }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> r = codec.encodeStart(ops, value);
        if (r.isSuccess()) output.put(key, r.getOrThrow());
        else reporter.report("Failed to encode value '" + value + "' to field '" + key + "': " + r.error().get().message());
    }

    @Override
    public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }

    @Override
    public void putByte(String key, byte value) { output.putByte(key, value); }

    @Override
    public void putShort(String key, short value) { output.putShort(key, value); }

    @Override
    public void putInt(String key, int value) { output.putInt(key, value); }

    @Override
    public void putLong(String key, long value) { output.putLong(key, value); }

    @Override
    public void putFloat(String key, float value) { output.putFloat(key, value); }

    @Override
    public void putDouble(String key, double value) { output.putDouble(key, value); }

    @Override
    public void putString(String key, String value) { output.putString(key, value); }

    @Override
    public void putIntArray(String key, int[] value) { output.putIntArray(key, value); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag c = new CompoundTag();
        output.put(key, c);
        // Passes this output's reporter on unchanged, unlike Minecraft's TagValueOutput, which
        // gives each child a reporter scoped to the child's field path.
        return new TagValueOutput(reporter, ops, c);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new ValueOutputList() {
            public ValueOutput addChild() {
                CompoundTag c = new CompoundTag();
                list.add(c);
                // Each list element also gets the same reporter here, while Minecraft scopes an
                // element's reporter to its index in the list.
                return new TagValueOutput(reporter, ops, c);
            }

            public void discardLast() {
                if (!list.isEmpty()) list.remove(list.size() - 1);
            }

            public boolean isEmpty() { return list.isEmpty(); }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new TypedOutputList<T>() {
            public void add(T value) {
                DataResult<Tag> r = codec.encodeStart(ops, value);
                if (r.isSuccess()) list.add(r.getOrThrow());
                else reporter.report("Failed to append value '" + value + "' to list '" + key + "': " + r.error().get().message());
            }

            public boolean isEmpty() { return list.isEmpty(); }
        };
    }

    @Override
    public void discard(String key) { output.remove(key); }

    @Override
    public boolean isEmpty() { return output.isEmpty(); }
}
