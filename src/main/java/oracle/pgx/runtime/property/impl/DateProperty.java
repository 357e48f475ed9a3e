/*
 * Keeps dates as epoch milliseconds in a long array. Date values are converted with getTime on the
 * way in and rebuilt as new Date objects on the way out. The long-based methods read and write the
 * raw millisecond values directly.
 */
package oracle.pgx.runtime.property.impl;

import java.util.Date;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class DateProperty extends SynchronizedMemoryResourceWrapper
    implements GmDateProperty {

  public final LongArray array;

  public DateProperty(long size) {
    this(DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size));
  }

  public DateProperty(LongArray array) {
    super(array);
    this.array = array;
  }

  /**
   * Copies each Date's millisecond value into a fresh array of the same length.
   */
  public DateProperty(Date[] array) {
    this(array.length);

    for (int i = 0; i < array.length; i++) {
      this.array.set(i, array[i].getTime());
    }
  }

  @Override
  public final Date get(long idx) {
    // Builds a new Date on every call, so changing the returned object leaves the stored value
    // unchanged.
    return new Date(this.array.get(idx));
  }

  @Override
  public long getTime(long idx) {
    return this.array.get(idx);
  }

  @Override
  public final void set(long idx, Date val) {
    this.array.set(idx, val.getTime());
  }

  @Override
  public final void set(long idx, long milliseconds) {
    this.array.set(idx, milliseconds);
  }

  @Override
  public Date GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Date val) {
    set(idx, val);
  }

  @Override
  public void fill(Date val, long fromIndex, long toIndex) {
    // A null date fills the range with 0, which reads back as the start of the epoch.
    long longValue = val == null ? 0L : val.getTime();
    ArrayUtils.fillSequential(array, longValue, fromIndex, toIndex);
  }

  @Override
  public long size() {
    return array.length();
  }

  @Override
  public DateProperty clone() {
    return new DateProperty(this.array.clone());
  }

  @Override
  public void setAll(long dstFrom, GenericArray<Date> src, long srcFrom, long numProps) {
    for (long i = 0; i < numProps; i++) {
      // Converts element by element; the LongArray overload below copies raw milliseconds in bulk.
      this.array.set(dstFrom + i, src.get(srcFrom + i).getTime());
    }
  }

  @Override
  public void setAll(long dstFrom, LongArray src, long srcFrom, long numProps) {
    ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
  }

  @Override
  public void copy(long fromIndex, GmProperty<Date> o, long toIndex, long length) {
    // Only exactly DateProperty is accepted. length values are copied from this property at
    // fromIndex into o at toIndex.
    if (o.getClass() != DateProperty.class) {
      throw new IllegalArgumentException();
    }
    DateProperty other = (DateProperty) o;
    ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
  }

  @Override
  public long getSizeInBytes() {
    return size() * UnsafeUtils.SIZE_OF_Long;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.DATE;
  }

  @Override
  public LongArray getTimestampArray() {
    // Returns the backing array itself, so writes through it change this property.
    return array;
  }

}
