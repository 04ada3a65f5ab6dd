// Stand-in for DataFixerUpper's MapCodec (com.mojang.serialization), written from the mod's callers.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** A codec for values written as some named entries of a map. */
public abstract class MapCodec<A> {
    public abstract <T> void encode(A input, DynamicOps<T> ops, Map<String, T> out);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> in);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec.Simple<A>("MapCodec") {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                Map<String, T> out = new LinkedHashMap<>();
                try {
                    self.encode(input, ops, out);
                } catch (EncodeFailure e) {
                    return DataResult.error(e::getMessage);
                }
                return DataResult.success(ops.createMap(out));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMapEntries(input).flatMap(m -> self.decode(ops, m));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<B>() {
            public <T> void encode(B input, DynamicOps<T> ops, Map<String, T> out) { self.encode(from.apply(input), ops, out); }

            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> in) { return self.decode(ops, in).map(to); }
        };
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<A>() {
            public <T> void encode(A input, DynamicOps<T> ops, Map<String, T> out) { }

            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> in) { return DataResult.success(value.get()); }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<A>() {
            public <T> void encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                DataResult<T> r = codec.encodeStart(ops, input);
                // The first field that fails to encode aborts the whole encode through
                // EncodeFailure, and only its message is reported; DataFixerUpper's record builder
                // keeps adding the other fields and joins the messages of all failing ones.
                if (r.isError()) throw new EncodeFailure(name + ": " + r.error().get().message());
                out.put(name, r.getOrThrow());
            }

            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> in) {
                T value = in.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name);
                return codec.parse(ops, value);
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<Optional<A>>() {
            public <T> void encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                if (input.isEmpty()) return;
                DataResult<T> r = codec.encodeStart(ops, input.get());
                if (r.isError()) throw new EncodeFailure(name + ": " + r.error().get().message());
                out.put(name, r.getOrThrow());
            }

            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> in) {
                T value = in.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return codec.parse(ops, value).map(Optional::of);
            }
        };
    }

    /** Carries an encoding error out of a nested encode call. */
    public static final class EncodeFailure extends RuntimeException {
        public EncodeFailure(String message) { super(message, null, false, false); }
    }
}
