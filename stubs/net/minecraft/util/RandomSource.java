// Stand-in for the game's RandomSource: a seeded random number source.
package net.minecraft.util;

import java.util.Random;

/**
 * Wraps java.util.Random, unlike the game's RandomSource, an interface with its own generators.
 */
public final class RandomSource {
    private final Random random;

    public RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    public long nextLong() {
        return random.nextLong();
    }

    public float nextFloat() {
        return random.nextFloat();
    }

    public double nextDouble() {
        return random.nextDouble();
    }

    public boolean nextBoolean() {
        return random.nextBoolean();
    }
}
