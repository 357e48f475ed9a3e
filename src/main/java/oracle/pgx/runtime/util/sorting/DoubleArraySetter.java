/*
 * Builds GenericSorterContext.Setter callbacks that copy the element at a source index into a
 * destination index. They work on a single double array, or on a double key array together with an
 * int or long companion array. Each kind has a DoubleArray overload and a plain Java array
 * overload; the paired forms write both arrays at the same index, so keys and their companion
 * values stay aligned as a sort moves elements.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public class DoubleArraySetter {
  private DoubleArraySetter() {
  }

  public static GenericSorterContext.Setter getSetter(
      DoubleArray from1,
      IntArray from2,
      DoubleArray to1,
      IntArray to2
  ) {
    // The destination index comes first and the source index second.
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }

  public static GenericSorterContext.Setter getSetter(
      double[] from1,
      int[] from2,
      double[] to1,
      int[] to2
  ) {
    return (toIdx, fromIdx) -> {
      // Plain Java arrays are int-indexed, so both long indices are cast to int before use.
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(
      DoubleArray from1,
      LongArray from2,
      DoubleArray to1,
      LongArray to2
  ) {
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }

  public static GenericSorterContext.Setter getSetter(
      double[] from1,
      long[] from2,
      double[] to1,
      long[] to2
  ) {
    return (toIdx, fromIdx) -> {
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(double[] from, double[] to) {
    return (toIdx, fromIdx) -> to[(int) toIdx] = from[(int) fromIdx];
  }

  public static GenericSorterContext.Setter getSetter(DoubleArray from, DoubleArray to) {
    return (toIdx, fromIdx) -> to.set(toIdx, from.get(fromIdx));
  }
}
