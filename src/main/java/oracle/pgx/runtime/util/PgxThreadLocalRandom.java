/*
 * Non-deterministic random source that delegates each call to the current thread's
 * ThreadLocalRandom, so threads share no state and results differ between runs.
 */
package oracle.pgx.runtime.util;

import java.util.concurrent.ThreadLocalRandom;

final class PgxThreadLocalRandom extends PgxRandom {

    PgxThreadLocalRandom() {
    }

    @Override
    public double uniform() {
        return ThreadLocalRandom.current().nextDouble();
    }

    @Override
    public int rand(int max) {
        return ThreadLocalRandom.current().nextInt(max);
    }

    @Override
    public long rand(long max) {
        return ThreadLocalRandom.current().nextLong(max);
    }
}
