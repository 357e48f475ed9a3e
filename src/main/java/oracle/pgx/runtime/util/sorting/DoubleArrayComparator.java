/*
 * Creates GenericComparator callbacks that order two indices by the double values stored at them,
 * so a sort can compare positions rather than values.
 */
package oracle.pgx.runtime.util.sorting;

import java.util.Comparator;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.DoubleArray;

public class DoubleArrayComparator {
  public static GenericComparator getComparator(DoubleArray array, Comparator comparator) {
    // A null comparator falls back to Double.compare, which puts -0.0 before 0.0 and NaN after
    // every other value.
    if (comparator == null) {
      return (a, b) -> Double.compare(array.get(a), array.get(b));
    }
    return (a, b) -> comparator.compare(array.get(a), array.get(b));
  }

  public static GenericComparator getComparator(DoubleArray array) {
    return (a, b) -> Double.compare(array.get(a), array.get(b));
  }

  public static GenericComparator getComparator(DoubleArray array, boolean ascending) {
    // Descending order swaps the operands instead of negating the result; for {3.0, 1.0},
    // compare(0, 1) is positive when ascending and negative when descending.
    return ascending ? (a, b) -> Double.compare(array.get(a), array.get(b)) :
        (a, b) -> Double.compare(array.get(b), array.get(a));
  }

  public static GenericComparator getComparator(double[] array, boolean ascending) {
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), ascending);
  }

  public static GenericComparator getComparator(double[] array, Comparator comparator) {
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), comparator);
  }
}
