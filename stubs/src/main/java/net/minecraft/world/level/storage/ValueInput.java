// Stand-in for Minecraft's ValueInput (net.minecraft.world.level.storage), written from the mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;

import java.util.Optional;
import java.util.stream.Stream;

/** Where an object reads its saved fields from. */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);

    Optional<ValueInputList> childrenList(String key);

    ValueInputList childrenListOrEmpty(String key);

    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);

    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean d);

    byte getByteOr(String key, byte d);

    int getShortOr(String key, short d);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int d);

    Optional<Long> getLong(String key);

    long getLongOr(String key, long d);

    float getFloatOr(String key, float d);

    double getDoubleOr(String key, double d);

    Optional<String> getString(String key);

    String getStringOr(String key, String d);

    Optional<int[]> getIntArray(String key);

    HolderLookup.Provider lookup();

    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();

        Stream<ValueInput> stream();
    }

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        Stream<T> stream();
    }
}
