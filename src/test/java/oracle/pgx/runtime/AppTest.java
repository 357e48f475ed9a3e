/*
 * Exercises the App base class through a small subclass. The runtime is started with four spin
 * locks, explicit or not, and a deterministic random generator. count then adds numbers under
 * per-bucket spin locks in a parallel loop, and draw takes random values from the same app. The
 * second test covers the print helper's placeholder filling and cancellation checks.
 */
package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import oracle.pgx.config.RandomGeneratorStrategy;
import oracle.pgx.config.RuntimeConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppTest {

  /** Counts 0..9999 into four buckets under the spin lock of each bucket, and draws random numbers. */
  private static final class CountingApp extends App {
    final long[] buckets = new long[4];

    CountingApp(TaskContext origin) {
      super(origin);
    }

    /**
     * Both count and draw set up the spin locks before they use them.
     */
    void count() {
      initSpinlocks();
      Parallel.foreach(new ThreadPool.ForEachInt(0, 10000, 16) {
        @Override
        public void doSegment(int from, int to) {
          for (int i = from; i < to; i++) {
            // Segments run in parallel, so each read-modify-write of a bucket is guarded by that
            // bucket's own lock.
            int bucket = i % 4;
            acquireSpinLockFor(bucket);
            buckets[bucket] += i;
            releaseSpinLockFor(bucket);
          }
        }
      });
    }

    int[] draw() {
      initSpinlocks();
      int[] values = new int[8];
      for (int i = 0; i < values.length; i++) {
        values[i] = rand(3);
        assertTrue(uniform() < 1.0);
        assertTrue(rndLockIdx() < 4);
      }
      return values;
    }

    @Override
    public boolean isOutArg(String varName, int iter) {
      return false;
    }
  }

  @AfterEach
  void shutdown() {
    PgxRuntime.shutdown();
  }

  @Test
  void spinLocksAndDeterministicRandomOfEachKind() {
    for (boolean explicit : new boolean[] {true, false}) {
      PgxRuntime.start(new RuntimeConfig(Map.of(RuntimeConfig.Field.NUM_SPIN_LOCKS, 4,
          RuntimeConfig.Field.EXPLICIT_SPIN_LOCKS, explicit,
          RuntimeConfig.Field.RANDOM_GENERATOR_STRATEGY, RandomGeneratorStrategy.DETERMINISTIC)));
      try (CountingApp app = new CountingApp(TaskContext.DEFAULT_TASK_CONTEXT);
           CountingApp other = new CountingApp(TaskContext.DEFAULT_TASK_CONTEXT)) {
        app.count();
        // Bucket 0 sums 0 + 4 + ... + 9996 = 4 * (2499 * 2500 / 2) = 12495000; each later bucket
        // gains 1 on each of its 2500 numbers, so it holds 2500 more.
        assertArrayEquals(new long[] {12495000, 12497500, 12500000, 12502500}, app.buckets);
        // Index 6 is expected to map onto lock 2 of the four, since releasing 2 then frees it and
        // a second release throws.
        assertTrue(app.tryAcquireSpinLockFor(6));
        assertFalse(app.tryAqcuireSpinLockFor(-2L));
        app.releaseSpinLockFor(2);
        assertThrows(IllegalMonitorStateException.class, () -> app.releaseSpinLockFor(2));
        int[] drawn = app.draw();
        for (int value : drawn) {
          assertTrue(value >= 0 && value <= 3);
        }
        // Two apps under the deterministic strategy must draw the same eight values.
        assertArrayEquals(drawn, other.draw());
      }
      PgxRuntime.shutdown();
    }
    // Leaves a running runtime for the shutdown after each test.
    PgxRuntime.start();
  }

  @Test
  void printHelperAndCancellation() {
    PgxRuntime.start();
    try (CountingApp app = new CountingApp(TaskContext.DEFAULT_TASK_CONTEXT)) {
      // The escaped placeholder stays as {}, and the fourth placeholder has no argument left, so
      // it stays as well.
      assertEquals("a 1 b {} 2 {}", app.getPrintHelper().insertArguments("a {} b \\{} {} {}", new Object[] {1, 2}));
      App.checkCancellation(TaskContext.DEFAULT_TASK_CONTEXT);
      assertThrows(InterruptedException.class, () -> App.checkCancellation(new TaskContext() {
        @Override
        public boolean isCancelled() {
          return true;
        }
      }));
    } catch (InterruptedException e) {
      // checkCancellation declares InterruptedException, and a throw from the default context
      // counts as a test failure.
      throw new AssertionError(e);
    }
  }
}
