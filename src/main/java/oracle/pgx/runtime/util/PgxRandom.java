package oracle.pgx.runtime.util;

import oracle.pgx.config.RuntimeConfig;

/**
 * Abstract random implementation which supports different modes to be compliant with different
 * requirements. The non-deterministic variant uses fast thread local randoms which produces
 * different, random results for each execution. This is used to explore the real behavior of
 * algorithms in graph analytics. The deterministic variant produces - not real - but deterministic
 * results for each execution, that means each call can be replayed with the same result (in
 * parallel execution the deterministic behavior might not be guaranteed here). For testing and
 * debugging purposes this is crucial, because tests which involve randoms could be properly tested
 * or exceptional cases could be reproduced.
 *
 */
public abstract class PgxRandom {
    /**
     * Both rand methods return values in [0, max); max must be positive, or
     * IllegalArgumentException is thrown.
     */
    public abstract double uniform();
    public abstract int rand(int max);
    public abstract long rand(long max);

    /**
     * The deterministic strategy takes the seed and parallelism from the config. parallelism
     * limits how many distinct per-thread seeds exist.
     */
    public static PgxRandom createRandom(RuntimeConfig runtimeConfig) {
        switch (runtimeConfig.getRandomGeneratorStrategy()) {
        case NON_DETERMINISTIC:
            return createNonDeterministicRandom();
        case DETERMINISTIC:
            return createDeterministicRandom(runtimeConfig.getRandomSeed(), runtimeConfig.getParallelism());
        default:
            // Any strategy other than these two throws.
            throw new UnsupportedOperationException(runtimeConfig.getRandomGeneratorStrategy().toString());
        }
    }

    public static PgxRandom createNonDeterministicRandom() {
        return new PgxThreadLocalRandom();
    }

    public static PgxRandom createDeterministicRandom(long seed, int parallelism) {
        return new DeterministicRandom(seed, parallelism);
    }
}
