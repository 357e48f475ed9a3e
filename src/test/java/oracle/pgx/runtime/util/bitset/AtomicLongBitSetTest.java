/*
 * Checks that an atomic bit set updated from a parallel loop reports each bit as newly set exactly
 * once across threads, then checks clearing one bit and clearing all of them. A second test checks
 * that the plain Java int and long bit sets also report from set whether the bit changed. The
 * runtime is started once for the parallel loop and the factory.
 */
package oracle.pgx.runtime.util.bitset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AtomicLongBitSetTest {

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  @Test
  void bitsSetFromAParallelLoop() {
    // 1,000,003 is not a multiple of 3, so the last bit is reached by only one index, 1,000,002.
    final long size = 1_000_003;
    final AtomicLong firstSets = new AtomicLong();
    try (AtomicLongBitSet bits = new AtomicLongBitSet(size, DataStructureFactoryUtils.getDataStructureFactory())) {
      // every thread sets index / 3 for its range, so each bit is set by up to three indices,
      // possibly on different threads; only the first set of a bit reports a change
      Parallel.foreach(new ThreadPool.ForEachLong(size) {
        @Override
        public void doSegment(long from, long to) {
          for (long i = from; i < to; i++) {
            if (bits.set(i / 3)) {
              firstSets.incrementAndGet();
            }
          }
        }
      });
      // Indices 0 to 1,000,002 divided by 3 give bits 0 to 333,334, which is 333,335 bits, the
      // same as (1,000,003 + 2) / 3.
      long expectedSet = (size + 2) / 3;
      assertEquals(expectedSet, firstSets.get());
      for (long i = 0; i < size; i++) {
        // Bits below expectedSet must be set and every higher bit clear, though the set has room
        // for all size bits.
        assertEquals(i < expectedSet, bits.get(i), "bit " + i);
      }
      // Clearing bit 5 leaves its neighbour 6 set.
      bits.clear(5);
      assertFalse(bits.get(5));
      assertTrue(bits.get(6));
      bits.clearAll();
      assertFalse(bits.get(0));
    }
  }

  @Test
  void javaBitSetsReportWhetherSetChangedTheBit() {
    JavaIntBitSet ints = new JavaIntBitSet(10);
    // set returns true when it turns the bit on and false when the bit was already on.
    assertTrue(ints.set(3));
    assertFalse(ints.set(3));
    JavaLongBitSet longs = new JavaLongBitSet(10);
    assertTrue(longs.set(3));
    assertFalse(longs.set(3));
  }
}
