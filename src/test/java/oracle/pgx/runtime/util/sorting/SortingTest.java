/*
 * Checks the sorting utilities against java.util.Arrays as the reference. The runtime is started
 * once before all tests and shut down after them. Each test builds fixed-seed random input, sorts
 * a copy with Arrays.sort for the expected result, and compares. Where a mapping array is sorted
 * along with the keys, it starts as the identity, so afterwards it holds each sorted value's
 * original position.
 */
package oracle.pgx.runtime.util.sorting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.sorting.IndexSorter.Ordering;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SortingTest {

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  private static int[] randomInts(int n, int bound) {
    // The fixed seed 42 gives the same sequence for the same n and bound, so failures repeat.
    // Values lie in [0, bound), so 3000 values under bound 1000 hold many duplicates.
    return new Random(42).ints(n, 0, bound).toArray();
  }

  @Test
  void parallelSortAgreesWithJavaUtilArrays() {
    // 3000 values take the sequential quicksort, 20000 the parallel merge sort
    for (int n : new int[] {3000, 20_000}) {
      int[] values = randomInts(n, 1000);
      int[] expected = values.clone();
      Arrays.sort(expected);
      ParallelSort.parallelSort(values);
      assertArrayEquals(expected, values);
    }

    // sub-range only, and objects by comparator: the rest stays in place
    Integer[] boxed = Arrays.stream(randomInts(3000, 1000)).boxed().toArray(Integer[]::new);
    Integer[] expected = boxed.clone();
    // Only indices 100 through 2899 are sorted in descending order. Comparing the whole arrays
    // also checks the first and last 100 elements.
    Arrays.sort(expected, 100, 2900, Comparator.reverseOrder());
    ParallelSort.parallelSort(boxed, 100, 2900, Comparator.reverseOrder());
    assertArrayEquals(expected, boxed);
  }

  @Test
  void twoArraySortOfExactlyTheMergeThresholdCarriesTheMapping() {
    // 80000 values are the smallest range that takes the merge sort with its auxiliary arrays
    int n = 80_000;
    int[] keys = randomInts(n, 1000);
    int[] sorted = keys.clone();
    int[] mapping = new int[n];
    for (int i = 0; i < n; i++) {
      mapping[i] = i;
    }
    TwoArraySorter.parallelSortTwoArrays(sorted, mapping, true);

    int[] expected = keys.clone();
    Arrays.sort(expected);
    assertArrayEquals(expected, sorted);
    for (int i = 0; i < n; i++) {
      // With duplicate keys, sorted[i] alone cannot show which element moved there. Looking up the
      // key at mapping[i] proves the mapping was permuted in step with the keys.
      assertEquals(keys[mapping[i]], sorted[i]);
    }
  }

  @Test
  void semiSortSortsEachRangeAndCarriesTheMapping() {
    // ranges: 1500 values, an empty one, 2000 values, and one above the 8193 super-node limit
    long[] begin = {0, 1500, 1500, 3500, 13_500};
    // Ranges are [begin[r], begin[r+1]), so n is 13500. [1500, 1500) is empty, and the last range
    // holds 10000 values.
    int n = (int) begin[begin.length - 1];
    int[] keys = randomInts(n, 500);
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    // Try-with-resources closes both arrays even when an assertion fails.
    try (IntArray idx = factory.allocateIntArray(n);
         LongArray mapping = factory.allocateLongArray(n)) {
      for (int i = 0; i < n; i++) {
        idx.set(i, keys[i]);
        mapping.set(i, i);
      }
      SemiSort.semiSort(begin, idx, mapping);

      for (int r = 0; r + 1 < begin.length; r++) {
        int from = (int) begin[r];
        int to = (int) begin[r + 1];
        int[] expected = Arrays.copyOfRange(keys, from, to);
        Arrays.sort(expected);
        for (int i = from; i < to; i++) {
          assertEquals(expected[i - from], idx.get(i));
          long origin = mapping.get(i);
          assertEquals(keys[(int) origin], idx.get(i));
          // no value leaves its range
          assertEquals(true, origin >= from && origin < to);
        }
      }
    }
  }

  @Test
  void indexRangeMustEndWithinTheProperty() {
    DataStructureFactory factory = DataStructureFactoryUtils.getDataStructureFactory();
    try (IntegerProperty property = new IntegerProperty(new int[] {5, 4, 3, 2, 1});
         IntArray index = IndexSorter.createIntIndex(2, 5, property, Ordering.ASCENDING, factory)) {
      // Within [2, 5) the values are 3, 2, 1. The smallest, 1, sits at position 4, which is 2 past
      // the range start.
      assertEquals(2, index.get(0));
      // The property holds 5 values, so an end of 5 is accepted and an end of 6 is rejected.
      assertThrows(IllegalArgumentException.class,
          () -> IndexSorter.createIntIndex(3, 6, property, Ordering.ASCENDING, factory));
    }
  }
}
