/*
 * Builds GenericComparators that compare two positions of an int array by the values stored there,
 * as GenericSorter expects. Callers choose natural order, a supplied Comparator or a descending
 * flag. int[] inputs are first wrapped as an IntArray with the on-heap factory.
 */
package oracle.pgx.runtime.util.sorting;

import java.util.Comparator;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;

public class IntArrayComparator {
  public static GenericComparator getComparator(IntArray array, Comparator comparator) {
    // A null comparator falls back to natural Integer order; otherwise the values are boxed and
    // passed to the raw Comparator.
    if (comparator == null) {
      return (a, b) -> Integer.compare(array.get(a), array.get(b));
    } else {
      return (a, b) -> comparator.compare(array.get(a), array.get(b));
    }
  }

  public static GenericComparator getComparator(IntArray array) {
    return (a, b) -> Integer.compare(array.get(a), array.get(b));
  }

  public static GenericComparator getComparator(IntArray array, boolean ascending) {
    // Descending order swaps the arguments rather than negating the result.
    return ascending ? (a, b) -> Integer.compare(array.get(a), array.get(b))
        : (a, b) -> Integer.compare(array.get(b), array.get(a));
  }

  public static GenericComparator getComparator(int[] array, boolean ascending) {
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), ascending);
  }

  public static GenericComparator getComparator(int[] array, Comparator comparator) {
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), comparator);
  }
}
