package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Provides efficient swapper for {@link IntArray} and {@link LongArray} datatypes.
 */
public abstract class IntArraySwapper {

  /**
   * Creates a new Swapper instance for the combination of two integer arrays wrapped into
   * {@link IntArray}.
   *
   * @param array1 First integer array.
   * @param array2 Second integer array.
   * @return A new instance of {@link BigSwapper}.
   */
  public static BigSwapper getSwapper(final int[] array1, final int[] array2) {
    // Wraps both primitive arrays and delegates to the IntArray pair swapper.
    return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1), DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2));
  }

  /**
   * Creates a new Swapper instance for the combination of two {@link IntArray}s.
   *
   * @param array1 First integer array.
   * @param array2 Second integer array.
   * @return A new instance of {@link BigSwapper}.
   */
  public static BigSwapper getSwapper(final IntArray array1, final IntArray array2) {
    // Swaps positions a and b in both arrays together, so entries that share an index stay paired
    // while a sort reorders them.
    return (a, b) -> {
      final int tmp1 = array1.get(a);
      final int tmp2 = array2.get(a);
      array1.set(a, array1.get(b));
      array2.set(a, array2.get(b));
      array1.set(b, tmp1);
      array2.set(b, tmp2);
    };
  }

  /**
   * Creates a new Swapper instance for the combination of an integer array and a long array wrapped
   * into {@link IntArray} and {@link LongArray}.
   *
   * @param array1 Integer array.
   * @param array2 Long array.
   * @return A new instance of {@link BigSwapper}.
   */
  public static BigSwapper getSwapper(final int[] array1, final long[] array2) {
    // Wraps both primitive arrays and delegates to the IntArray and LongArray swapper.
    return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1), DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2));
  }

  /**
   * Creates a new Swapper instance for the combination of an integer array and a {@link LongArray}.
   *
   * @param array1 Integer array.
   * @param array2 Long array.
   * @return A new instance of {@link BigSwapper}.
   */
  public static BigSwapper getSwapper(final IntArray array1, final LongArray array2) {
    // Swaps a and b in the int and long arrays together, keeping each int paired with its long
    // value.
    return (a, b) -> {
      final int tmp1 = array1.get(a);
      final long tmp2 = array2.get(a);
      array1.set(a, array1.get(b));
      array2.set(a, array2.get(b));
      array1.set(b, tmp1);
      array2.set(b, tmp2);
    };
  }

  /**
   * Creates a new Swapper instance for a single integer array.
   *
   * @param array Integer array.
   * @return A new instance of {@link BigSwapper}.
   */
  public static BigSwapper getSwapper(final int[] array) {
    // Wraps the primitive array and delegates to the single IntArray swapper.
    return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array));
  }

  /**
   * Creates a new Swapper instance for a single {@link IntArray}.
   *
   * @param array Integer array.
   * @return A new instance of {@link BigSwapper}.
   */
  public static BigSwapper getSwapper(final IntArray array) {
    // Plain swap of two positions; a equal to b leaves the array unchanged.
    return (a, b) -> {
      final int tmp = array.get(a);
      array.set(a, array.get(b));
      array.set(b, tmp);
    };
  }

}
