/*
 * Random source that, for a fixed seed and parallelism, makes each thread's sequence depend only
 * on the thread's name. Every thread builds its own Random on first use, seeded by getThreadSeed,
 * and uniform and both rand methods draw from that per-thread Random.
 */
package oracle.pgx.runtime.util;

import java.util.Random;

import oracle.pgx.common.util.SafeThreadLocal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DeterministicRandom extends PgxRandom {

    private static final Logger LOG = LoggerFactory.getLogger(DeterministicRandom.class);

    private final long seed;
    private final int parallelism;
    private final SafeThreadLocal<Random> random;

    DeterministicRandom(long seed, int parallelism) {
        this.seed = seed;
        this.parallelism = parallelism;

        this.random = new SafeThreadLocal<Random>() {
            @Override
            protected Random initialValue() {
                return new Random(getThreadSeed());
            }
        };
    }

    private synchronized long getThreadSeed() {
        String threadName = Thread.currentThread().getName();
        int threadNameHash = threadName.hashCode();
        // Buckets the name hash into 0 to 4*parallelism-1. For example, hash -10 with parallelism
        // 2 gives -10 % 8 = -2, so seedHash is 2 and the third value of the seed's stream becomes
        // the thread seed. Names in the same bucket get identical sequences.
        int seedHash = Math.abs((threadNameHash % (parallelism * 4)));

        Random seedGenerator = new Random(seed);
        for (int i = 0; i < seedHash; i++) {
            seedGenerator.nextLong();
        }
        long seed = seedGenerator.nextLong();
        LOG.trace("Initializing random for '{}' with seed {} (name hash: {}, seed hash: {})",
                threadName, seed, threadNameHash, seedHash);
        return seed;
    }

    @Override
    public double uniform() {
        return random.get().nextDouble();
    }

    @Override
    public int rand(int max) {
        return random.get().nextInt(max);
    }

    @Override
    public long rand(long max) {
        if (max <= 0) {
            throw new IllegalArgumentException("max must be positive");
        }

        if ((max & -max) == max) { // i.e., max is a power of 2
            return random.get().nextLong() & (max - 1);
        } else {
            long bits;
            long val;
            do {
                // Clears the sign bit. Retrying when the sum overflows drops the incomplete last
                // block of size max, so val stays uniform.
                bits = random.get().nextLong() << 1 >>> 1;
                val = bits % max;
            } while (bits - val + (max - 1) < 0L);
            return val;
        }
    }

    public long getSeed() {
        return seed;
    }
}
