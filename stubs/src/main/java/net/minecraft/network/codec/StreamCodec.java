// Stand-in for Minecraft's StreamCodec (net.minecraft.network.codec), written from the mod's callers.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;

import java.util.function.BiFunction;
import java.util.function.Function;

/** Writes values of V to a buffer B and reads them back. */
public interface StreamCodec<B, V> {
    /**
     * Pairs a decoder and an encoder for one value type over a buffer; composite builds a codec
     * for a whole value that writes its fields through the getters and reads them back, in
     * argument order, into the constructor.
     */
    V decode(B buf);

    void encode(B buf, V value);

    /**
     * Minecraft's counterparts are the top-level StreamDecoder and StreamEncoder, which its
     * StreamCodec extends; this StreamCodec extends neither.
     */
    @FunctionalInterface
    interface Decoder<B, V> {
        V decode(B buf);
    }

    @FunctionalInterface
    interface Encoder<B, V> {
        void encode(B buf, V value);
    }

    @FunctionalInterface
    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    static <B, V> StreamCodec<B, V> of(Encoder<B, V> encoder, Decoder<B, V> decoder) {
        return new StreamCodec<B, V>() {
            public V decode(B buf) { return decoder.decode(buf); }

            public void encode(B buf, V value) { encoder.encode(buf, value); }
        };
    }

    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buf, v) -> {
            if (!v.equals(value)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'");
        }, buf -> value);
    }

    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) { return operation.apply(this); }

    static <B, C, T1> StreamCodec<B, C> composite(
        StreamCodec<? super B, T1> c1, Function<C, T1> g1,
        Function<T1, C> ctor) {
        return new StreamCodec<B, C>() {
            public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                return ctor.apply(v1);
            }

            public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
            }
        };
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(
        StreamCodec<? super B, T1> c1, Function<C, T1> g1,
        StreamCodec<? super B, T2> c2, Function<C, T2> g2,
        BiFunction<T1, T2, C> ctor) {
        return new StreamCodec<B, C>() {
            public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                return ctor.apply(v1, v2);
            }

            public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
        StreamCodec<? super B, T1> c1, Function<C, T1> g1,
        StreamCodec<? super B, T2> c2, Function<C, T2> g2,
        StreamCodec<? super B, T3> c3, Function<C, T3> g3,
        Function3<T1, T2, T3, C> ctor) {
        return new StreamCodec<B, C>() {
            public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                T3 v3 = c3.decode(buf);
                return ctor.apply(v1, v2, v3);
            }

            public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
            }
        };
    }

    /**
     * There is no four-field composite here, unlike Minecraft's StreamCodec.
     */
    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(
        StreamCodec<? super B, T1> c1, Function<C, T1> g1,
        StreamCodec<? super B, T2> c2, Function<C, T2> g2,
        StreamCodec<? super B, T3> c3, Function<C, T3> g3,
        StreamCodec<? super B, T4> c4, Function<C, T4> g4,
        StreamCodec<? super B, T5> c5, Function<C, T5> g5,
        Function5<T1, T2, T3, T4, T5, C> ctor) {
        return new StreamCodec<B, C>() {
            public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                T3 v3 = c3.decode(buf);
                T4 v4 = c4.decode(buf);
                T5 v5 = c5.decode(buf);
                return ctor.apply(v1, v2, v3, v4, v5);
            }

            public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
                c4.encode(buf, g4.apply(value));
                c5.encode(buf, g5.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(
        StreamCodec<? super B, T1> c1, Function<C, T1> g1,
        StreamCodec<? super B, T2> c2, Function<C, T2> g2,
        StreamCodec<? super B, T3> c3, Function<C, T3> g3,
        StreamCodec<? super B, T4> c4, Function<C, T4> g4,
        StreamCodec<? super B, T5> c5, Function<C, T5> g5,
        StreamCodec<? super B, T6> c6, Function<C, T6> g6,
        Function6<T1, T2, T3, T4, T5, T6, C> ctor) {
        return new StreamCodec<B, C>() {
            public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                T3 v3 = c3.decode(buf);
                T4 v4 = c4.decode(buf);
                T5 v5 = c5.decode(buf);
                T6 v6 = c6.decode(buf);
                return ctor.apply(v1, v2, v3, v4, v5, v6);
            }

            public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
                c4.encode(buf, g4.apply(value));
                c5.encode(buf, g5.apply(value));
                c6.encode(buf, g6.apply(value));
            }
        };
    }
}
