package oracle.pgx.runtime.util.sorting;

import java.util.Comparator;

import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

/**
 * Comparator for boolean arrays.
 */
public class BooleanArrayComparator {

  /**
   * Get a comparator for array elements at a given array index.
   * @param array array of elements to compare
   * @param comparator comparator of the elements of the array
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(BooleanArray array, Comparator comparator) {
    // A null comparator falls back to natural order, with false before true.
    if(comparator == null) {
      return (a, b) -> Boolean.compare(array.get(a), array.get(b));
    } else {
      // The raw Comparator receives boxed Boolean values.
      return (a, b) -> comparator.compare(array.get(a), array.get(b));
    }

  }
  /**
   * Get a comparator for array elements at a given array index.
   * @param array array of elements to compare
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(BooleanArray array) {
    return (a, b) -> Boolean.compare(array.get(a), array.get(b));
  }

  /**
   * Get a comparator for array elements at a given array index.
   *
   * @param array array of elements to compare
   * @param ascending compare in ascending order if true, in descending order otherwise
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(BooleanArray array, boolean ascending) {
    // Descending order swaps the operands rather than changing the comparison.
    return ascending ? (a, b) -> Boolean.compare(array.get(a), array.get(b))
                     : (a, b) -> Boolean.compare(array.get(b), array.get(a));
  }


  /**
   * Get a comparator for array elements at a given array index.
   * @param array array of elements to compare
   * @param ascending compare in ascending order if true, in descending order otherwise
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(boolean[] array, boolean ascending) {
    // Wraps the Java array with the on-heap factory and delegates.
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), ascending);
  }


  /**
   * Get a comparator for array elements at a given array index.
   * @param array array of elements to compare
   * @param comparator comparator of the elements of the array
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(boolean[] array, Comparator comparator) {
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), comparator);
  }
}
