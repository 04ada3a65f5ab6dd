// Stand-in for DataFixerUpper's Pair (com.mojang.datafixers.util), written from the mod's callers.
package com.mojang.datafixers.util;

public record Pair<F, S>(F first, S second) {
    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
}
