// Stand-in for Minecraft's EntityDataSerializer (net.minecraft.network.syncher), written from the mod's callers.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    StreamCodec<? super ByteBuf, T> codec();

    default T copy(T value) { return value; }

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super ByteBuf, T> codec) {
        return () -> codec;
    }
}
