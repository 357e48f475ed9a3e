/*
 * Builds GenericSorterContext.Setter lambdas that copy the element at source position j into
 * destination position i, moving paired arrays together so that entries sharing an index stay
 * matched.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public class LongArraySetter {

  private LongArraySetter() {
  }

  public static GenericSorterContext.Setter getSetter(
      LongArray from1, IntArray from2,
      LongArray to1, IntArray to2) {
    // Both destinations are written at the same i from the same j, so one call keeps the key and
    // payload arrays aligned.
    return (i, j) -> {
      to1.set(i, from1.get(j));
      to2.set(i, from2.get(j));
    };
  }

  public static GenericSorterContext.Setter getSetter(long[] from1, int[] from2, long[] to1,
      int[] to2) {
    return (i, j) -> {
      // Indices are cast to int, since plain Java arrays are int-indexed; values above
      // Integer.MAX_VALUE cannot address them.
      to1[(int) i] = from1[(int) j];
      to2[(int) i] = from2[(int) j];
    };
  }

  public static GenericSorterContext.Setter getSetter(
      LongArray from1, LongArray from2,
      LongArray to1, LongArray to2) {
    return (i, j) -> {
      to1.set(i, from1.get(j));
      to2.set(i, from2.get(j));
    };
  }

  public static GenericSorterContext.Setter getSetter(long[] from1, long[] from2, long[] to1,
      long[] to2) {
    return (i, j) -> {
      to1[(int) i] = from1[(int) j];
      to2[(int) i] = from2[(int) j];
    };
  }

  public static GenericSorterContext.Setter getSetter(long[] from, long[] to) {
    return (i, j) -> to[(int) i] = from[(int) j];
  }

  public static GenericSorterContext.Setter getSetter(LongArray from, LongArray to) {
    return (i, j) -> to.set(i, from.get(j));
  }

}
