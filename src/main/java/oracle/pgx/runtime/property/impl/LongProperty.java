/*
 * Stores one long per index in a LongArray and offers plain, boxed and atomic access to it. The
 * constructor's array is both kept here and passed to the superclass, so locking and freeing act
 * on the storage that reads and writes use. The atomic* methods loop on compareAndSet for one slot
 * until their update lands, while add, min and max read and then write without that guard. equals
 * compares element by element, and hashCode is a constant consistent with it.
 */
package oracle.pgx.runtime.property.impl;

import java.util.concurrent.ForkJoinTask;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Implementation of {@link GmLongProperty}. Based on an {@link LongArray}.
 */
public final class LongProperty extends SynchronizedMemoryResourceWrapper implements GmLongProperty {

  /**
   * Public and also returned by getLongArray, so other code can change this storage directly.
   */
  public final LongArray array;

  public LongProperty(long size) {
    this(DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size));
  }

  public LongProperty(long[] array) {
    this(DataStructureFactoryUtils.getDataStructureFactory().convert(array));
  }

  public LongProperty(LongArray array) {
    super(array);
    this.array = array;
  }

  @Override
  public final long get(long idx) {
    return array.get(idx);
  }

  @Override
  public final void set(long idx, long val) {
    array.set(idx, val);
  }

  /**
   * Boxed accessors; SET unboxes val, so passing null throws NullPointerException.
   */
  @Override
  public Long GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Long val) {
    this.set(idx, val);
  }

  @Override
  public final long size() {
    return array.length();
  }

  @Override
  public LongProperty clone() {
    return new LongProperty(array.clone());
  }

  @Override
  public void setAll(long dstFrom, LongArray src, long srcFrom, long numProps) {
    ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
  }

  @Override
  public void copy(long fromIndex, GmProperty<Long> o, long toIndex, long length) {
    // Values flow from this property at fromIndex into o at toIndex. Any o that is not exactly
    // LongProperty throws IllegalArgumentException.
    if (o.getClass() != LongProperty.class) {
      throw new IllegalArgumentException();
    }
    LongProperty other = (LongProperty) o;
    ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
  }

  @Override
  public void fill(final Long val, final long fromIndex, final long toIndex) {
    ArrayUtils.fillSequential(array, val, fromIndex, toIndex);
  }

  public LongArray getLongArray() {
    return array;
  }

  @Override
  public long getSizeInBytes() {
    // Eight bytes per long entry; for example, 500 entries report 4,000 bytes.
    return size() * 8L;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.LONG;
  }

  @Override
  public void atomicAdd(long idx, long val) {
    // A zero delta returns at once. Otherwise, when another thread changes the slot before
    // compareAndSet, the sum is rebuilt from the newer value; overflow wraps as in Java long
    // arithmetic.
    if (val == 0) {
      return;
    }
    long oldVal;
    long newVal;
    do {
      oldVal = get(idx);
      newVal = oldVal + val;
    } while (!array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void atomicMult(long idx, long val) {
    // A factor of one leaves the slot unchanged, so the loop is skipped.
    if (val == 1) {
      return;
    }
    long oldVal;
    long newVal;
    do {
      oldVal = get(idx);
      newVal = oldVal * val;
    } while (!array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void atomicMin(long idx, long val) {
    // Stops without writing as soon as the stored value is not above val. For example, stored 9
    // and val 4 swaps 9 for 4, retrying on a fresh read if the swap fails.
    long oldVal;
    long newVal;
    do {
      oldVal = get(idx);
      newVal = Math.min(oldVal, val);
      if (oldVal == newVal) { // no update to make
        return;
      }
    } while (!array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void atomicMax(long idx, long val) {
    // Same scheme as atomicMin, keeping the larger value.
    long oldVal;
    long newVal;
    do {
      oldVal = get(idx);
      newVal = Math.max(oldVal, val);
      if (oldVal == newVal) { // no update to make
        return;
      }
    } while (!array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void add(long idx, long val) {
    // A plain read then set, so it is only correct when no other thread updates idx at the same
    // time; atomicAdd covers the concurrent case.
    long oldVal = get(idx);
    array.set(idx, oldVal + val);
  }

  @Override
  public void min(long idx, long val) {
    long oldVal = get(idx);
    array.set(idx, Long.min(oldVal, val));
  }

  @Override
  public void max(long idx, long val) {
    long oldVal = get(idx);
    array.set(idx, Long.max(oldVal, val));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    LongProperty that = (LongProperty) o;

    // Inside a fork-join pool the arrays are compared sequentially; outside one the parallel
    // comparison is used.
    if (ForkJoinTask.inForkJoinPool()) {
      return ArrayUtils.arrayEqualsSequential(array, that.array);
    } else {
      return ArrayUtils.arrayEqualsParallel(array, that.array);
    }
  }

  /**
   * Returning one constant keeps hashing consistent with content-based equals without reading the
   * array.
   */
  @Override
  public int hashCode() {
    // Important: don't use array.hashCode(), which is defined by identity
    return 42;
  }
}
