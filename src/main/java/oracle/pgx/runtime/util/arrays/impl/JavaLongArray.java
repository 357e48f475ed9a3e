/*
 * Wraps an on-heap long[] as a LongArray, narrowing each long index to int before access. close
 * and free both drop the reference, so any later get, set or length call throws
 * NullPointerException. compareAndSet works on the same heap array through a raw byte offset from
 * the array's base.
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;

public final class JavaLongArray extends AbstractJavaArray implements JavaArray<long[]>, LongArray {

  private long[] array;

  public JavaLongArray(long length) {
    super();
    this.array = new long[(int) length];
  }

  /**
   * Keeps the given array itself rather than a copy, so writes through either side are seen by the
   * other, as with getJavaArray.
   */
  public JavaLongArray(long[] array) {
    super();
    this.array = array;
  }

  @Override
  public final void close() {
    this.array = null;
  }

  @Override
  public final void free() {
    this.array = null;
  }

  @Override
  public final long get(long idx) {
    return this.array[(int) idx];
  }

  @Override
  public final void set(long idx, long value) {
    this.array[(int) idx] = value;
  }

  @Override
  public final long length() {
    return this.array.length;
  }

  @Override
  public final JavaLongArray clone() {
    // long[].clone copies the elements, so the new wrapper is independent of this one.
    return new JavaLongArray(this.array.clone());
  }

  @Override
  public final boolean compareAndSet(long idx, long oldVal, long newVal) {
    // The offset is the array base plus idx element widths, e.g. idx 3 gives LONG_ARRAY_OFFSET + 3
    // * SIZE_OF_Long.
    long offset = UnsafeDataStructureFactory.LONG_ARRAY_OFFSET + idx * UnsafeUtils.SIZE_OF_Long;
    return UnsafeUtils.compareAndSet(this.array, offset, oldVal, newVal);
  }

  @Override
  public long[] getJavaArray() {
    return this.array;
  }
}
