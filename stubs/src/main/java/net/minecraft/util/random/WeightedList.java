// Stand-in for Minecraft's WeightedList (net.minecraft.util.random), written from the mod's callers.
package net.minecraft.util.random;

import net.minecraft.util.RandomSource;

import java.util.List;
import java.util.Optional;

public final class WeightedList<E> {
    public record Weighted<E>(E value, int weight) {
    }

    private final List<Weighted<E>> items;
    private final int totalWeight;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
        int t = 0;
        for (Weighted<E> w : items) t += w.weight();
        this.totalWeight = t;
    }

    public static <E> WeightedList<E> of() { return new WeightedList<>(List.of()); }

    @SafeVarargs
    public static <E> WeightedList<E> of(Weighted<E>... items) { return new WeightedList<>(List.of(items)); }

    public boolean isEmpty() { return items.isEmpty(); }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight <= 0) return Optional.empty();
        int r = random.nextInt(totalWeight);
        for (Weighted<E> w : items) {
            r -= w.weight();
            if (r < 0) return Optional.of(w.value());
        }
        return Optional.empty();
    }

}
