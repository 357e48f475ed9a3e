/*
 * Wraps an on-heap short[] as a ShortArray, narrowing each long index to int before access. close
 * and free both drop the reference, so any later get, set or length call throws
 * NullPointerException. compareAndSet works on the same heap array through a raw byte offset from
 * the array's base.
 */
package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ShortArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;

public final class JavaShortArray extends AbstractJavaArray implements JavaArray<short[]>, ShortArray {

  private short[] array;

  public JavaShortArray(long length) {
    super();
    this.array = new short[(int) length];
  }

  /**
   * Keeps the given array itself rather than a copy, so writes through either side are seen by the
   * other, as with getJavaArray.
   */
  public JavaShortArray(short[] array) {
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
  public final short get(long idx) {
    return this.array[(int) idx];
  }

  @Override
  public final void set(long idx, short value) {
    this.array[(int) idx] = value;
  }

  @Override
  public final long length() {
    return this.array.length;
  }

  @Override
  public final JavaShortArray clone() {
    // short[].clone copies the elements, so the new wrapper is independent of this one.
    return new JavaShortArray(this.array.clone());
  }

  @Override
  public final boolean compareAndSet(long idx, short oldVal, short newVal) {
    // The offset is the array base plus idx element widths, e.g. idx 3 gives SHORT_ARRAY_OFFSET +
    // 3 * SIZE_OF_Short.
    long offset = UnsafeDataStructureFactory.SHORT_ARRAY_OFFSET + idx * UnsafeUtils.SIZE_OF_Short;
    return UnsafeUtils.compareAndSet(this.array, offset, oldVal, newVal);
  }

  @Override
  public short[] getJavaArray() {
    return this.array;
  }
}
