package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Factory to get instances of {@link it.unimi.dsi.fastutil.BigSwapper swappers}
 * for boolean arrays.
 */
public abstract class BooleanArraySwapper {

  /**
   * Returns a {@link BigSwapper} for the given arrays which can be used to swap any positions
   * in the context of sorting functions or classes.
   *
   * @param array1 an array of booleans
   * @param array2 an array of integers
   * @return a swapper for the given array pair
   */
  public static BigSwapper getSwapper(boolean[] array1, int[] array2) {
    // Wraps the Java arrays with the on-heap factory and delegates to the array-interface variant.
    return getSwapper(
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2)
    );
  }

  /**
   * Returns a {@link BigSwapper} for the given arrays which can be used to swap any positions
   * in the context of sorting functions or classes.
   *
   * @param array1 an Array of booleans
   * @param array2 an Array of integers
   * @return a swapper for the given array pair
   */
  public static BigSwapper getSwapper(BooleanArray array1, IntArray array2) {
    // Swaps positions a and b in both arrays, so each boolean stays aligned with its paired int
    // value. With a equal to b nothing changes.
    return (a, b) -> {
      boolean tmp1 = array1.get(a);
      int tmp2 = array2.get(a);
      array1.set(a, array1.get(b));
      array2.set(a, array2.get(b));
      array1.set(b, tmp1);
      array2.set(b, tmp2);
    };
  }

  /**
   * Returns a {@link BigSwapper} for the given arrays which can be used to swap any positions
   * in the context of sorting functions or classes.
   *
   * @param array1 an array of booleans
   * @param array2 an array of longs
   * @return a swapper for the given array pair
   */
  public static BigSwapper getSwapper(boolean[] array1, long[] array2) {
    return getSwapper(
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2)
    );
  }

  /**
   * Returns a {@link BigSwapper} for the given arrays which can be used to swap any positions
   * in the context of sorting functions or classes.
   *
   * @param array1 an Array of booleans
   * @param array2 an Array of longs
   * @return a swapper for the given array pair
   */
  public static BigSwapper getSwapper(BooleanArray array1, LongArray array2) {
    // Same paired swap for a long payload. The temporaries hold both values before either slot is
    // overwritten.
    return (a, b) -> {
      boolean tmp1 = array1.get(a);
      long tmp2 = array2.get(a);
      array1.set(a, array1.get(b));
      array2.set(a, array2.get(b));
      array1.set(b, tmp1);
      array2.set(b, tmp2);
    };
  }

  /**
   * Returns a {@link BigSwapper} for the given array which can be used to swap any positions
   * in the context of sorting functions or classes.
   *
   * @param array an Array of booleans
   * @return a swapper for the given array pair
   */
  public static BigSwapper getSwapper(boolean[] array) {
    // Wraps the Java array and delegates.
    return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array));
  }

  /**
   * Returns a {@link BigSwapper} for the given array which can be used to swap any positions
   * in the context of sorting functions or classes.
   *
   * @param array an Array of booleans
   * @return a swapper for the given array pair
   */
  public static BigSwapper getSwapper(BooleanArray array) {
    // Single-array swap with no payload.
    return (a, b) -> {
      boolean tmp = array.get(a);
      array.set(a, array.get(b));
      array.set(b, tmp);
    };
  }

}
