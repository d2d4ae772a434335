// Stand-in for Minecraft's RandomSource: a seeded random number source.
package net.minecraft.util;

import java.util.Random;

/**
 * Only three methods here; Minecraft's RandomSource also has nextLong, nextBoolean and
 * nextGaussian.
 */
public interface RandomSource {
    double nextDouble();
    float nextFloat();
    int nextInt(int bound);

    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override public double nextDouble() { return r.nextDouble(); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
        };
    }
}
