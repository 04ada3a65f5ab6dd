// Stand-in for Minecraft's RandomSource (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * A new source here wraps java.util.Random, unlike the game, whose RandomSource.create()
     * returns its own generator classes.
     */
    static RandomSource create() { return new Simple(new Random()); }

    static RandomSource create(long seed) { return new Simple(new Random(seed)); }

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    double nextGaussian();

    void setSeed(long seed);

    default int nextInt(int min, int max) { return min + nextInt(max - min); }

    /** A RandomSource over java.util.Random. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) { this.random = random; }

        public int nextInt() { return random.nextInt(); }

        public int nextInt(int bound) { return random.nextInt(bound); }

        public long nextLong() { return random.nextLong(); }

        public float nextFloat() { return random.nextFloat(); }

        public double nextDouble() { return random.nextDouble(); }

        public boolean nextBoolean() { return random.nextBoolean(); }

        public double nextGaussian() { return random.nextGaussian(); }

        public void setSeed(long seed) { random.setSeed(seed); }
    }
}
