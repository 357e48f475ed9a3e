/*
 * Builds Setter callbacks that copy the element at fromIdx in the source arrays to toIdx in the
 * destination arrays. Some overloads move a short key together with an int or long value in a
 * second array, and others move a lone short. Each overload comes in a ShortArray form and a plain
 * Java array form.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.ShortArray;

public class ShortArraySetter {
  private ShortArraySetter() {}

  /**
   * Both arrays are copied at the same two positions, so each key stays paired with its value in
   * the destination.
   */
  public static GenericSorterContext.Setter getSetter(ShortArray from1, IntArray from2,
      ShortArray to1, IntArray to2) {
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }

  public static GenericSorterContext.Setter getSetter(short[] from1, int[] from2, short[] to1,
      int[] to2) {
    return (toIdx, fromIdx) -> {
      // The Setter passes long indices, which are cast to int to index plain Java arrays.
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(ShortArray from1, LongArray from2,
      ShortArray to1, LongArray to2) {
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }

  public static GenericSorterContext.Setter getSetter(short[] from1, long[] from2, short[] to1,
      long[] to2) {
    return (toIdx, fromIdx) -> {
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(short[] from, short[] to) {
    return (toIdx, fromIdx) -> {
      to[(int) toIdx] = from[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(ShortArray from, ShortArray to) {
    return (toIdx, fromIdx) -> {
      to.set(toIdx, from.get(fromIdx));
    };
  }

}
