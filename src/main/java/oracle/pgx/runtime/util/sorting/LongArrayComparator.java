/*
 * Builds GenericComparator lambdas that order two indices by the long values stored at them,
 * reading a LongArray; the long[] overloads first wrap the array with the on-heap factory and
 * delegate.
 */
package oracle.pgx.runtime.util.sorting;

import java.util.Comparator;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

public class LongArrayComparator {

  public static GenericComparator getComparator(LongArray array, Comparator comparator) {
    GenericComparator returnComparator;
    // A null comparator falls back to natural long order; otherwise the values are boxed and
    // passed to the raw Comparator.
    if (comparator == null) {
      returnComparator = (i, j) -> Long.compare(array.get(i), array.get(j));
    } else {
      returnComparator = (i, j) -> comparator.compare(array.get(i), array.get(j));
    }

    return returnComparator;
  }

  public static GenericComparator getComparator(LongArray array) {
    return (i, j) -> Long.compare(array.get(i), array.get(j));
  }

  public static GenericComparator getComparator(LongArray array, boolean ascending) {
    // Descending order comes from swapping the arguments, so index i sorts after j when its value
    // is smaller.
    return (ascending) ? (i, j) -> Long.compare(array.get(i), array.get(j))
        : (i, j) -> Long.compare(array.get(j), array.get(i));
  }

  public static GenericComparator getComparator(long[] array, boolean ascending) {
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), ascending);
  }

  public static GenericComparator getComparator(long[] array, Comparator comparator) {
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), comparator);
  }

}
