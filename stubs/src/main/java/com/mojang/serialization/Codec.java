// Stand-in for DataFixerUpper's Codec (com.mojang.serialization), written from the mod's callers.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/** Turns values of A into a DynamicOps format and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Implementation helper: a codec from two generic halves. */
    abstract class Simple<A> implements Codec<A> {
        private final String name;

        protected Simple(String name) { this.name = name; }

        @Override
        public String toString() { return name; }
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Simple<B>(this + "[xmap]") {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B input) { return self.encodeStart(ops, from.apply(input)); }

            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        };
    }

    default <B> Codec<B> comapFlatMap(Function<? super A, ? extends DataResult<? extends B>> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Simple<B>(this + "[comapFlatMap]") {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B input) { return self.encodeStart(ops, from.apply(input)); }

            @SuppressWarnings("unchecked")
            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> (DataResult<B>) to.apply(a));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Simple<List<A>>(this + "[list]") {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T t : items) {
                        DataResult<A> r = self.parse(ops, t);
                        // A failing element ends the parse with that element's message alone in
                        // this stub, while DataFixerUpper's list codec goes on through the rest
                        // and returns the elements that did parse as a partial result beside the
                        // error.
                        if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
            a -> a == null || a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }

    private static <N> Codec<N> numeric(String name, Function<Number, N> cast) {
        return new Simple<N>(name) {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N input) {
                if (input instanceof Byte b) return DataResult.success(ops.createByte(b));
                if (input instanceof Integer i) return DataResult.success(ops.createInt(i));
                if (input instanceof Long l) return DataResult.success(ops.createLong(l));
                if (input instanceof Float f) return DataResult.success(ops.createFloat(f));
                return DataResult.success(ops.createDouble(((Number) input).doubleValue()));
            }

            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(cast); }
        };
    }

    Codec<Byte> BYTE = numeric("Byte", Number::byteValue);
    Codec<Integer> INT = numeric("Int", Number::intValue);
    Codec<Long> LONG = numeric("Long", Number::longValue);
    Codec<Float> FLOAT = numeric("Float", Number::floatValue);
    Codec<Double> DOUBLE = numeric("Double", Number::doubleValue);

    Codec<Boolean> BOOL = new Simple<Boolean>("Bool") {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) { return DataResult.success(ops.createBoolean(input)); }

        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    };

    Codec<String> STRING = new Simple<String>("String") {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) { return DataResult.success(ops.createString(input)); }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    };
}
