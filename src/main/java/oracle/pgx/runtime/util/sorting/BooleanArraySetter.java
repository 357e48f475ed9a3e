package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Setter for boolean arrays.
 */
public class BooleanArraySetter {

  /**
   * Suppresses default constructor, ensuring non-instantiability.
   */
  private BooleanArraySetter() {
  }

  /**
   * Get a setter for array elements at given array indices.
   *
   * @param from1 array of elements
   * @param from2 array of elements
   * @param to1 array of elements
   * @param to2 array of elements
   * @return a setter for array elements
   */
  public static GenericSorterContext.Setter getSetter(BooleanArray from1, IntArray from2, BooleanArray to1, IntArray to2) {
    // Copies position fromIdx of both sources to position toIdx of both targets, so the key and
    // its paired value move as one. The destination index comes first.
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }

  /**
   * Get a setter for array elements at given array indices.
   *
   * @param from1 array of elements
   * @param from2 array of elements
   * @param to1 array of elements
   * @param to2 array of elements
   * @return a setter for array elements
   */
  public static GenericSorterContext.Setter getSetter(boolean[] from1, int[] from2, boolean[] to1, int[] to2) {
    return (toIdx, fromIdx) -> {
      // Java arrays are int-indexed, so both indices are narrowed and must fit in an int.
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  /**
   * Get a setter for array elements at given array indices.
   *
   * @param from1 array of elements
   * @param from2 array of elements
   * @param to1 array of elements
   * @param to2 array of elements
   * @return a setter for array elements
   */
  public static GenericSorterContext.Setter getSetter(BooleanArray from1, LongArray from2, BooleanArray to1, LongArray to2) {
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }
  /**
   * Get a setter for array elements at given array indices.
   *
   * @param from1 array of elements
   * @param from2 array of elements
   * @param to1 array of elements
   * @param to2 array of elements
   * @return a setter for array elements
   */
  public static GenericSorterContext.Setter getSetter(boolean[] from1, long[] from2, boolean[] to1, long[] to2) {
    return (toIdx, fromIdx) -> {
      // Same int narrowing as above. Both indices must be below 2^31.
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  /**
   * Get a setter for array elements at given array indices.
   *
   * @param from  array of elements
   * @param to    array of elements
   * @return a setter for array elements
   */
  public static GenericSorterContext.Setter getSetter(boolean[] from, boolean[] to) {
    // Single-array variant with no paired value, destination index first.
    return (toIdx, fromIdx) -> to[(int) toIdx] = from[(int) fromIdx];
  }

  /**
   * Get a setter for array elements at given array indices.
   *
   * @param from  array of elements
   * @param to    array of elements
   * @return a setter for array elements
   */
  public static GenericSorterContext.Setter getSetter(BooleanArray from, BooleanArray to) {
    return (toIdx, fromIdx) -> to.set(toIdx, from.get(fromIdx));
  }
}
