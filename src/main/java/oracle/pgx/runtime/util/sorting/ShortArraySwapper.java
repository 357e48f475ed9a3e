/*
 * Builds BigSwapper callbacks that swap the elements at two positions. When a second int or long
 * array is given, it swaps at the same positions, so values stay paired with their short keys
 * during a sort. Overloads taking short[] wrap their arrays with the on-heap factory and delegate
 * to the ShortArray overloads.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.ShortArray;

public abstract class ShortArraySwapper {
  public static BigSwapper getSwapper(short[] array1, int[] array2) {
    return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2));
  }

  public static BigSwapper getSwapper(ShortArray array1, IntArray array2) {
    return (a, b) -> {
      // Both values at a are saved before a is overwritten, so the pair from b ends at a and the
      // old pair from a ends at b; with a equal to b nothing changes.
      final short tmp1 = array1.get(a);
      final int tmp2 = array2.get(a);
      array1.set(a, array1.get(b));
      array2.set(a, array2.get(b));
      array1.set(b, tmp1);
      array2.set(b, tmp2);
    };
  }

  public static BigSwapper getSwapper(short[] array1, long[] array2) {
    return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2));
  }

  public static BigSwapper getSwapper(ShortArray array1, LongArray array2) {
    return (a, b) -> {
      final short tmp1 = array1.get(a);
      final long tmp2 = array2.get(a);
      array1.set(a, array1.get(b));
      array2.set(a, array2.get(b));
      array1.set(b, tmp1);
      array2.set(b, tmp2);
    };
  }

  public static BigSwapper getSwapper(short[] array1) {
    return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1));
  }

  public static BigSwapper getSwapper(ShortArray array) {
    return (a, b) -> {
      final short tmp = array.get(a);
      array.set(a, array.get(b));
      array.set(b, tmp);
    };
  }

}
