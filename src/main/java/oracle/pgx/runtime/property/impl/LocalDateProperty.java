/*
 * Stores dates as int day counts since 1970-01-01 in an IntArray and converts to and from
 * LocalDate on each access. The int-based get, set and setAll overloads skip the conversion and
 * work on raw day counts. The array is also passed to the superclass, so locking and freeing act
 * on the same storage.
 */
package oracle.pgx.runtime.property.impl;

import java.time.LocalDate;
import java.time.temporal.ChronoField;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmLocalDateProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;

public final class LocalDateProperty extends SynchronizedMemoryResourceWrapper implements GmLocalDateProperty {

  // dates are stored as days since the epoch
  public final IntArray array;

  public LocalDateProperty(long size) {
    this(DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size));
  }

  public LocalDateProperty(IntArray array) {
    super(array);
    this.array = array;
  }

  /**
   * Allocates a property of the same length, then converts each date to its epoch day, e.g.
   * 1970-01-11 becomes 10. A null element throws NullPointerException.
   */
  public LocalDateProperty(LocalDate[] array) {
    this (array.length);
    for (int i = 0; i < array.length; i++) {
      this.array.set(i, (int) array[i].getLong(ChronoField.EPOCH_DAY));
    }
  }

  @Override
  public final LocalDate get(long idx) {
    return LocalDate.ofEpochDay(array.get(idx));
  }

  /**
   * Returns the raw day count without building a LocalDate.
   */
  @Override
  public int getTime(long idx){
    return array.get(idx);
  }

  @Override
  public final void set(long idx, LocalDate val) {
    // The epoch day is cast to int, so only dates whose day count fits in an int read back
    // unchanged.
    array.set(idx, (int) val.getLong(ChronoField.EPOCH_DAY));
  }

  @Override
  public final void set(long idx, int daysFomEpoch){
    array.set(idx,daysFomEpoch);
  }

  @Override
  public LocalDate GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, LocalDate val) {
    this.set(idx, val);
  }

  @Override
  public void fill(final LocalDate val, final long fromIndex, final long toIndex) {
    // A null val fills the range with day 0, which reads back as 1970-01-01.
    int intValue = val == null ? 0 : (int) val.getLong(ChronoField.EPOCH_DAY);
    ArrayUtils.fillSequential(array, intValue, fromIndex, toIndex);
  }

  @Override
  public long size() {
    return array.length();
  }

  @Override
  public LocalDateProperty clone() {
    return new LocalDateProperty(array.clone());
  }

  @Override
  public void setAll(long dstFrom, GenericArray<LocalDate> src, long srcFrom, long numProps) {
    // Copies numProps dates from src starting at srcFrom into this property starting at dstFrom.
    for (long i = 0; i < numProps; ++i) {
      // Each source date is converted one by one, so a null element throws NullPointerException
      // partway through the copy.
      array.set(dstFrom + i, (int)src.get(srcFrom + i).getLong(ChronoField.EPOCH_DAY));
    }
  }

  @Override
  public void setAll(long dstFrom, IntArray src, long srcFrom, long numProps){
    ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
  }

  @Override
  public void copy(long fromIndex, GmProperty<LocalDate> o, long toIndex, long length) {
    // Copies from this property into o; o must be exactly LocalDateProperty, or
    // IllegalArgumentException is thrown.
    if (o.getClass() != LocalDateProperty.class) {
      throw new IllegalArgumentException();
    }
    LocalDateProperty other = (LocalDateProperty) o;
    ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
  }

  @Override
  public long getSizeInBytes() {
    return size() * UnsafeUtils.SIZE_OF_Long;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.LOCAL_DATE;
  }

  @Override
  public IntArray getTimestampArray() {
    return array;
  }
}
