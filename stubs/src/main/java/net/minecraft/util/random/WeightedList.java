// Stand-in for Minecraft's WeightedList (net.minecraft.util.random), written from the mod's callers.
package net.minecraft.util.random;

/** A weighted list; the mod only ever passes an empty one. */
public final class WeightedList<E> {
    private WeightedList() {}

    public static <E> WeightedList<E> of() { return new WeightedList<>(); }
}
