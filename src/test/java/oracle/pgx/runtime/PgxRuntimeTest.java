/*
 * Tests the runtime's lifecycle: a start, a parallel loop, shutdown, a restart with a new
 * parallelism, refusal of a second start, and a start that fails on an unknown character set. Each
 * test starts the runtime itself, and shutdown runs after every test so the next one begins with
 * the runtime stopped.
 */
package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.udf.GraalPolyglotContextFactory;

class PgxRuntimeTest {

  @AfterEach
  void shutdown() {
    PgxRuntime.shutdown();
  }

  /**
   * Sums 0 to n-1 through Parallel.foreach. Each segment adds its range into a local total and
   * adds that to the atomic once, so segments running on different threads lose no updates. The
   * expected result is n(n-1)/2, which is 4,999,950,000 for n = 100,000.
   */
  private static long parallelSum(int n) {
    AtomicLong sum = new AtomicLong();
    Parallel.foreach(new ThreadPool.ForEachInt(0, n, null) {
      @Override
      public void doSegment(int start, int end) {
        long local = 0;
        for (int i = start; i < end; i++) {
          local += i;
        }
        sum.addAndGet(local);
      }
    });
    return sum.get();
  }

  @Test
  void startRunShutdownAndRestartWithOtherParallelism() {
    PgxRuntime.start();
    assertTrue(PgxRuntime.isStarted());
    assertNotNull(GraalPolyglotContextFactory.get());
    assertEquals(99_999L * 100_000 / 2, parallelSum(100_000));
    PgxRuntime.shutdown();
    // After shutdown there is no thread pool, and ThreadPool.get throws IllegalStateException.
    assertThrows(IllegalStateException.class, ThreadPool::get);

    // Picks 3 on a two-processor machine and 2 otherwise, so the value never equals the processor
    // count.
    int parallelism = Runtime.getRuntime().availableProcessors() == 2 ? 3 : 2;
    RuntimeConfig config = new RuntimeConfig(Map.of(RuntimeConfig.Field.PARALLELISM, parallelism));
    PgxRuntime.restart(config);
    assertEquals(parallelism, ThreadPool.get().getParallelism());
    // a task sees the config the runtime was started with
    assertSame(config, TaskContext.DEFAULT_TASK_CONTEXT.getRuntimeConfig());
    // The same sum must come out right with the restarted pool's parallelism.
    assertEquals(99_999L * 100_000 / 2, parallelSum(100_000));
  }

  @Test
  void secondStartWithoutShutdownIsRefused() {
    PgxRuntime.start();
    // A second start without a shutdown in between is refused with IllegalStateException.
    assertThrows(IllegalStateException.class, PgxRuntime::start);
  }

  @Test
  void unknownCharacterSetStopsTheStart() {
    RuntimeConfig config =
        new RuntimeConfig(Map.of(RuntimeConfig.Field.CHARACTER_SET, "no-such-charset"));
    Exception e = assertThrows(RuntimeException.class, () -> PgxRuntime.start(config));
    // The charset failure may be wrapped, so the whole cause chain is searched for
    // UnsupportedCharsetException.
    assertTrue(ExceptionUtils.getThrowableList(e).stream()
        .anyMatch(UnsupportedCharsetException.class::isInstance), e::toString);
    // The failed start leaves no thread pool behind.
    assertThrows(IllegalStateException.class, ThreadPool::get);
  }
}
