/*
 * Runs the parallel runtime with the enterprise scheduler and allocator at parallelism 4. It
 * checks that int and long loops, loops with per-thread state, fused loops and asynchronous jobs
 * cover their full range and report failures to the caller. Each loop sums 0 to N - 1 into shared
 * atomics and is compared with SUM. The last test checks that the allocator's off-heap total rises
 * and falls with an array's lifetime.
 */
package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.config.MemoryAllocationStrategy;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.config.SchedulerStrategy;
import oracle.pgx.runtime.parallel.RtsStrategy;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

/** The runtime started with the enterprise scheduler and allocator. */
class EnterpriseSchedulerTest {

  private static final int N = 100_000;
  /**
   * The multiplication is done in long because 99999 * 100000 exceeds the int range; SUM is
   * 4999950000.
   */
  private static final long SUM = (long) (N - 1) * N / 2;

  @BeforeAll
  static void start() {
    PgxRuntime.start(new RuntimeConfig(Map.of(
        RuntimeConfig.Field.SCHEDULER, SchedulerStrategy.ENTERPRISE_SCHEDULER,
        RuntimeConfig.Field.MEMORY_ALLOCATOR, MemoryAllocationStrategy.ENTERPRISE_ALLOCATOR,
        RuntimeConfig.Field.PARALLELISM, 4)));
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  /**
   * Each segment sums into a local first and adds to the shared total once.
   */
  private static ThreadPool.ForEachInt intSum(AtomicLong sum) {
    return new ThreadPool.ForEachInt(0, N, null) {
      @Override
      public void doSegment(int start, int end) {
        long local = 0;
        for (int i = start; i < end; i++) {
          local += i;
        }
        sum.addAndGet(local);
      }
    };
  }

  @Test
  void intAndLongLoops() {
    // The enterprise scheduler setting is expected to install an RtsStrategy.
    assertInstanceOf(RtsStrategy.class, ThreadPool.get().getStrategy());
    AtomicLong intSum = new AtomicLong();
    Parallel.foreach(intSum(intSum));
    assertEquals(SUM, intSum.get());

    AtomicLong longSum = new AtomicLong();
    // Starting at 2^40 puts every index beyond the int range; subtracting the offset brings the
    // sum back to SUM.
    long offset = 1L << 40;
    Parallel.foreach(new ThreadPool.ForEachLong(offset, offset + N, null) {
      @Override
      public void doSegment(long start, long end) {
        for (long i = start; i < end; i++) {
          longSum.addAndGet(i - offset);
        }
      }
    });
    assertEquals(SUM, longSum.get());
  }

  @Test
  void loopWithStatePairsEachInitWithOneEnd() {
    AtomicLong total = new AtomicLong();
    AtomicInteger openStates = new AtomicInteger();
    Parallel.foreach(new ThreadPool.ForEachIntWithState<long[]>(0, N, 100) {
      @Override
      public long[] threadInit() {
        openStates.incrementAndGet();
        return new long[1];
      }

      @Override
      public void doSegment(int start, int end, long[] state) {
        for (int i = start; i < end; i++) {
          state[0] += i;
        }
      }

      @Override
      public void threadEnd(long[] state) {
        openStates.decrementAndGet();
        total.addAndGet(state[0]);
      }
    });
    assertEquals(SUM, total.get());
    // Zero open states means each threadInit had a matching threadEnd, which also folded that
    // thread's partial sum into total.
    assertEquals(0, openStates.get());
  }

  @Test
  void fusedLoops() {
    AtomicLong first = new AtomicLong();
    AtomicLong second = new AtomicLong();
    // Both loops run in one call, and each must still see the whole range.
    Parallel.allForEachIntLoops(List.of(intSum(first), intSum(second)));
    assertEquals(SUM, first.get());
    assertEquals(SUM, second.get());
  }

  @Test
  void asyncJobs() throws Exception {
    AtomicInteger ran = new AtomicInteger();
    Parallel.runAsync(ran::incrementAndGet).get();
    assertEquals(1, ran.get());

    IOException failure = new IOException("cannot read");
    // The future wraps the job's exception, so the root cause must be the same IOException
    // instance.
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> Parallel.runAsyncFuture(() -> {
          throw failure;
        }).get(30, TimeUnit.SECONDS));
    assertSame(failure, ExceptionUtils.getRootCause(e));
  }

  @Test
  void failingLoopBodyReachesTheCaller() {
    IllegalStateException failure = new IllegalStateException("body failed");
    ParallelExecutionException e = assertThrows(ParallelExecutionException.class,
        () -> Parallel.foreach(new ThreadPool.ForEachInt(0, N, null) {
          @Override
          public void doSegment(int start, int end) {
            // Only the segment holding index 50000 throws.
            if (start <= N / 2 && N / 2 < end) {
              throw failure;
            }
          }
        }));
    // The loop failure reaches the caller wrapped once, with the body's exception as the direct
    // cause.
    assertSame(failure, e.getCause());
  }

  @Test
  void enterpriseAllocatorAllocatesWritesReadsAndFrees() {
    long before = UnsafeUtils.getOffHeapSize();
    try (LongArray array = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(1000)) {
      // 1000 longs add 8000 bytes to the off-heap total.
      assertEquals(before + 1000 * Long.BYTES, UnsafeUtils.getOffHeapSize());
      for (int i = 0; i < 1000; i++) {
        array.set(i, 3L * i);
      }
      long sum = 0;
      for (int i = 0; i < 1000; i++) {
        sum += array.get(i);
      }
      // 3 * (0 + ... + 999) = 3 * 499500 = 1498500.
      assertEquals(3L * 999 * 1000 / 2, sum);
    }
    // Closing the array returns the off-heap total to its earlier value.
    assertEquals(before, UnsafeUtils.getOffHeapSize());
  }
}
