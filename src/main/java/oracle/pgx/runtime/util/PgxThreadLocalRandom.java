package oracle.pgx.runtime.util;

import java.util.concurrent.ThreadLocalRandom;

final class PgxThreadLocalRandom extends PgxRandom {

    private final ThreadLocalRandom threadLocalRandom;

    PgxThreadLocalRandom() {
        // No seed is taken, so results differ from run to run.
        this.threadLocalRandom = ThreadLocalRandom.current();
    }

    @Override
    public double uniform() {
        return threadLocalRandom.nextDouble();
    }

    @Override
    public int rand(int max) {
        return threadLocalRandom.nextInt(max);
    }

    @Override
    public long rand(long max) {
        return threadLocalRandom.nextLong(max);
    }
}
