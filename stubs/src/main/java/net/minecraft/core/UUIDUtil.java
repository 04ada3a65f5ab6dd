// Stand-in for Minecraft's UUIDUtil (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.UUID;
import java.util.stream.IntStream;

public final class UUIDUtil {
    /** A UUID as an array of four ints. */
    public static final Codec<UUID> CODEC = new Codec.Simple<UUID>("UUID") {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, UUID input) {
            return DataResult.success(ops.createIntList(IntStream.of(uuidToIntArray(input))));
        }

        public <T> DataResult<UUID> parse(DynamicOps<T> ops, T input) {
            return ops.getList(input).flatMap(list -> {
                if (list.size() != 4) return DataResult.error(() -> "UUID needs 4 ints, got " + list.size());
                int[] a = new int[4];
                for (int i = 0; i < 4; i++) {
                    DataResult<Number> n = ops.getNumberValue(list.get(i));
                    if (n.isError()) return DataResult.error(n.error().get().messageSupplier());
                    a[i] = n.getOrThrow().intValue();
                }
                return DataResult.success(uuidFromIntArray(a));
            });
        }
    };

    private UUIDUtil() {}

    public static int[] uuidToIntArray(UUID uuid) {
        long m = uuid.getMostSignificantBits(), l = uuid.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
