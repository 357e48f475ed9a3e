/*
 * Decides whether two UnsafeArray instances hold equal contents over a range by handing both
 * arrays, the start index and the length straight to UnsafeUtils.arrayRangeEquals.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeArray;

/**
 * Compares two UnsafeArray objects.
 */
public class UnsafeArrayComparer implements ArrayComparer<UnsafeArray, UnsafeArray> {
  @Override
  public boolean arrayRangeEquals(UnsafeArray source, UnsafeArray dest, long beginIndex, long length) {
    return UnsafeUtils.arrayRangeEquals(source, dest, beginIndex, length);
  }
}
