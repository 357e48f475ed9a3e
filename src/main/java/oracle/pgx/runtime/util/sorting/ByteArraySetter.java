/*
 * Builds GenericSorterContext.Setter callbacks that copy the element at a source index into a
 * destination index. They work on a single byte array, or on a byte key array together with an int
 * or long companion array. Each kind comes as a ByteArray overload and a plain Java array
 * overload; the paired forms write both arrays at the same index, so keys and companion values
 * stay aligned as a sort moves elements.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public class ByteArraySetter {
  private ByteArraySetter() {
  }

  public static GenericSorterContext.Setter getSetter(
      ByteArray from1,
      IntArray from2,
      ByteArray to1,
      IntArray to2
  ) {
    // The callback takes the destination index first and the source index second, the reverse of
    // the usual from/to order.
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }

  public static GenericSorterContext.Setter getSetter(
      byte[] from1,
      int[] from2,
      byte[] to1,
      int[] to2
  ) {
    return (toIdx, fromIdx) -> {
      // Java arrays are int-indexed, so both long indices are cast to int before use.
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(
      ByteArray from1,
      LongArray from2,
      ByteArray to1,
      LongArray to2
  ) {
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }

  public static GenericSorterContext.Setter getSetter(
      byte[] from1,
      long[] from2,
      byte[] to1,
      long[] to2
  ) {
    return (toIdx, fromIdx) -> {
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(byte[] from, byte[] to) {
    return (toIdx, fromIdx) -> to[(int) toIdx] = from[(int) fromIdx];
  }

  public static GenericSorterContext.Setter getSetter(ByteArray from, ByteArray to) {
    return (toIdx, fromIdx) -> to.set(toIdx, from.get(fromIdx));
  }
}
