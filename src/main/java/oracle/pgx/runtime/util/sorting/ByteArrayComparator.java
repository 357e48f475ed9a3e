package oracle.pgx.runtime.util.sorting;

import java.util.Comparator;

import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

/**
 * Comparator for byte arrays.
 */
public class ByteArrayComparator {

  /**
   * Get a comparator for array elements at a given array index.
   * @param array array of elements to compare
   * @param comparator comparator of the elements of the array
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(ByteArray array, Comparator comparator) {
    // A null comparator falls back to signed byte order, so -128 sorts before 127.
    if(comparator == null) {
      return (a, b) -> Byte.compare(array.get(a), array.get(b));
    } else {
      // The raw Comparator receives boxed Byte values.
      return (a, b) -> comparator.compare(array.get(a), array.get(b));
    }

  }
  /**
   * Get a comparator for array elements at a given array index.
   * @param array array of elements to compare
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(ByteArray array) {
    return (a, b) -> Byte.compare(array.get(a), array.get(b));
  }

  /**
   * Get a comparator for array elements at a given array index.
   *
   * @param array array of elements to compare
   * @param ascending compare in ascending order if true, in descending order otherwise
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(ByteArray array, boolean ascending) {
    // Descending order swaps the operands. Values are still compared as signed bytes.
    return ascending ? (a, b) -> Byte.compare(array.get(a), array.get(b))
        : (a, b) -> Byte.compare(array.get(b), array.get(a));
  }


  /**
   * Get a comparator for array elements at a given array index.
   * @param array array of elements to compare
   * @param ascending compare in ascending order if true, in descending order otherwise
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(byte[] array, boolean ascending) {
    // Wraps the Java array with the on-heap factory and delegates.
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), ascending);
  }


  /**
   * Get a comparator for array elements at a given array index.
   * @param array array of elements to compare
   * @param comparator comparator of the elements of the array
   * @return a comparator for array elements
   */
  public static GenericComparator getComparator(byte[] array, Comparator comparator) {
    // Wraps the Java array and delegates, with the same null comparator fallback.
    return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), comparator);
  }
}
