/*
 * Builds GenericSorterContext setters that copy the entry at one index of one or two source arrays
 * to an index of the matching destination arrays. The two-array variants write both arrays at the
 * same index, so parallel arrays stay aligned while GenericSorter merges them.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public class IntArraySetter {
  private IntArraySetter() {
  }

  public static GenericSorterContext.Setter getSetter(IntArray from1, IntArray from2, IntArray to1, IntArray to2) {
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }

  public static GenericSorterContext.Setter getSetter(int[] from1, int[] from2, int[] to1, int[] to2) {
    return (toIdx, fromIdx) -> {
      // Java arrays take int indices, so the long positions from the sorter are narrowed with a
      // cast.
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(IntArray from1, LongArray from2, IntArray to1, LongArray to2) {
    return (toIdx, fromIdx) -> {
      to1.set(toIdx, from1.get(fromIdx));
      to2.set(toIdx, from2.get(fromIdx));
    };
  }

  public static GenericSorterContext.Setter getSetter(int[] from1, long[] from2, int[] to1, long[] to2) {
    return (toIdx, fromIdx) -> {
      to1[(int) toIdx] = from1[(int) fromIdx];
      to2[(int) toIdx] = from2[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(int[] from, int[] to) {
    return (toIdx, fromIdx) -> {
      to[(int) toIdx] = from[(int) fromIdx];
    };
  }

  public static GenericSorterContext.Setter getSetter(IntArray from, IntArray to) {
    return (toIdx, fromIdx) -> {
      to.set(toIdx, from.get(fromIdx));
    };
  }

}
