// Stand-in for Minecraft's ValueInput (net.minecraft.world.level.storage), written from the mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.stream.Stream;

/** Where an object reads its saved fields from. */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<ValueInput> child(String key);

    ValueInputList childrenListOrEmpty(String key);

    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean d);

    byte getByteOr(String key, byte d);

    int getShortOr(String key, short d);

    int getIntOr(String key, int d);

    long getLongOr(String key, long d);

    float getFloatOr(String key, float d);

    double getDoubleOr(String key, double d);

    Optional<String> getString(String key);

    String getStringOr(String key, String d);

    Optional<int[]> getIntArray(String key);

    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();

        Stream<ValueInput> stream();
    }

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        Stream<T> stream();
    }
}
