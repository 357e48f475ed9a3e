/*
 * Checks lowerBound and upperBound on the half-open index range [from, to) of a sorted IntArray:
 * lowerBound returns the first index whose value is >= key and upperBound the first whose value is
 * > key. Over 1, 3, 3, 3, 5, 8 and key 3 they return 1 and 4, so the three equal elements lie
 * between them.
 */
package oracle.pgx.runtime.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import org.junit.jupiter.api.Test;

class BinarySearchTest {

  @Test
  void lowerAndUpperBound() {
    IntArray a = DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(1, 3, 3, 3, 5, 8);
    long n = a.length();
    assertEquals(1, BinarySearch.lowerBound(a, 0, n, 3));
    assertEquals(4, BinarySearch.upperBound(a, 0, n, 3));
    assertEquals(0, BinarySearch.lowerBound(a, 0, n, 0));
    assertEquals(0, BinarySearch.upperBound(a, 0, n, 0));
    // A key larger than every element gives n, one past the end, for both bounds.
    assertEquals(n, BinarySearch.lowerBound(a, 0, n, 9));
    assertEquals(n, BinarySearch.upperBound(a, 0, n, 9));
    // absent key inside the range: both bounds are its insertion point
    assertEquals(4, BinarySearch.lowerBound(a, 0, n, 4));
    assertEquals(4, BinarySearch.upperBound(a, 0, n, 4));
    // sub-range and empty range
    assertEquals(4, BinarySearch.lowerBound(a, 2, 5, 5));
    // An empty range returns its from index, 2, for either bound.
    assertEquals(2, BinarySearch.lowerBound(a, 2, 2, 3));
    assertEquals(2, BinarySearch.upperBound(a, 2, 2, 3));
  }
}
