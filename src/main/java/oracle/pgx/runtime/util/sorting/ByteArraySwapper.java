/*
 * Produces fastutil BigSwapper callbacks that exchange the elements at two long indices. They work
 * on one byte array, or on a byte array and an int or long companion array together, so parallel
 * arrays keep matching positions while a sort reorders them. Overloads for plain Java arrays
 * convert their arguments through the on-heap factory and delegate to the ByteArray overloads.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public abstract class ByteArraySwapper {
  public static BigSwapper getSwapper(byte[] array1, int[] array2) {
    return getSwapper(
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2)
    );
  }

  public static BigSwapper getSwapper(ByteArray array1, IntArray array2) {
    return (a, b) -> {
      byte tmp1 = array1.get(a);
      // Both values at a are saved before index a is overwritten, so the same pair is exchanged in
      // both arrays; when a equals b, every write puts back the value already there.
      int tmp2 = array2.get(a);
      array1.set(a, array1.get(b));
      array2.set(a, array2.get(b));
      array1.set(b, tmp1);
      array2.set(b, tmp2);
    };
  }

  public static BigSwapper getSwapper(byte[] array1, long[] array2) {
    return getSwapper(
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
        DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2)
    );
  }

  public static BigSwapper getSwapper(ByteArray array1, LongArray array2) {
    return (a, b) -> {
      byte tmp1 = array1.get(a);
      long tmp2 = array2.get(a);
      array1.set(a, array1.get(b));
      array2.set(a, array2.get(b));
      array1.set(b, tmp1);
      array2.set(b, tmp2);
    };
  }

  public static BigSwapper getSwapper(byte[] array1) {
    // Delegates to the single-array ByteArray overload below.
    return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1));
  }

  public static BigSwapper getSwapper(ByteArray array) {
    return (a, b) -> {
      byte tmp = array.get(a);
      array.set(a, array.get(b));
      array.set(b, tmp);
    };
  }
}
