// Stand-in for Minecraft's RandomSource: a seeded random number source (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

/**
 * Only four draws exist; Minecraft's also has nextLong, nextBoolean, setSeed, fork and range
 * helpers.
 */
public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime() ^ new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }
        };
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    double nextGaussian();
}
