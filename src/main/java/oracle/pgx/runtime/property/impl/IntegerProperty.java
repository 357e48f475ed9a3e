/*
 * Stores one int per index in an IntArray and offers plain, boxed and atomic access to it. Reads
 * and writes go straight to the array given to the constructor. That same array is passed to the
 * superclass, so memory locking and freeing act on the same storage. The atomic* methods retry a
 * compareAndSet loop on a single slot, while add, min and max do a plain read followed by a write.
 * equals compares contents, and hashCode is a constant so it agrees with that.
 */
package oracle.pgx.runtime.property.impl;

import java.util.concurrent.ForkJoinTask;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * Implementation of {@link GmIntegerProperty}. Based on an {@link IntArray}.
 */
public final class IntegerProperty extends SynchronizedMemoryResourceWrapper implements GmIntegerProperty {

  /**
   * Public and also returned by getIntegerArray, so outside code can read and write this same
   * storage directly.
   */
  public final IntArray array;

  public IntegerProperty(long size) {
    this(DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size));
  }

  public IntegerProperty(int[] array) {
    this(DataStructureFactoryUtils.getDataStructureFactory().convert(array));
  }

  public IntegerProperty(IntArray array) {
    super(array);
    this.array = array;
  }

  @Override
  public final int get(long idx) {
    return array.get(idx);
  }

  @Override
  public final void set(long idx, int val) {
    array.set(idx, val);
  }

  /**
   * Boxed accessors for generic callers; SET unboxes val, so passing null throws
   * NullPointerException.
   */
  @Override
  public Integer GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Integer val) {
    this.set(idx, val);
  }

  @Override
  public final long size() {
    return array.length();
  }

  @Override
  public IntegerProperty clone() {
    return new IntegerProperty(array.clone());
  }

  @Override
  public void setAll(long dstFrom, IntArray src, long srcFrom, long numProps) {
    ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
  }

  /**
   * Copies length values from this property, starting at fromIndex, into o starting at toIndex. o
   * must be exactly IntegerProperty, not a subclass or another implementation, or
   * IllegalArgumentException is thrown.
   */
  @Override
  public void copy(long fromIndex, GmProperty<Integer> o, long toIndex, long length) {
    if (o.getClass() != IntegerProperty.class) {
      throw new IllegalArgumentException();
    }
    IntegerProperty other = (IntegerProperty) o;
    ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
  }

  @Override
  public void fill(final Integer val, final long fromIndex, final long toIndex) {
    ArrayUtils.fillSequential(array, val, fromIndex, toIndex);
  }

  public IntArray getIntegerArray() {
    return array;
  }

  /**
   * Four bytes per int entry; for example, 1,000 entries report 4,000 bytes.
   */
  @Override
  public long getSizeInBytes() {
    return size() * 4L;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.INTEGER;
  }

  @Override
  public void atomicAdd(long idx, int val) {
    // Adding zero changes nothing, so the loop is skipped. Otherwise the sum is recomputed from a
    // fresh read each time another thread changed the slot between the read and compareAndSet.
    // Overflow wraps as in Java int arithmetic.
    if (val == 0) {
      return;
    }
    int oldVal;
    int newVal;
    do {
      oldVal = get(idx);
      newVal = oldVal + val;
    } while (!array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void atomicMult(long idx, int val) {
    // Multiplying by one is a no-op, so the loop is skipped.
    if (val == 1) {
      return;
    }
    int oldVal;
    int newVal;
    do {
      oldVal = get(idx);
      newVal = oldVal * val;
    } while (!array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void atomicMin(long idx, int val) {
    // Returns without writing once the stored value is already no larger than val, e.g. stored 5
    // and val 7. With val 3 it tries to swap 5 for 3 and retries if the slot changed meanwhile.
    int oldVal;
    int newVal;
    do {
      oldVal = get(idx);
      newVal = Math.min(oldVal, val);
      if (oldVal == newVal) { // no update to make
        return;
      }
    } while (!array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void atomicMax(long idx, int val) {
    // Mirror of atomicMin: returns without writing once the stored value is at least val.
    int oldVal;
    int newVal;
    do {
      oldVal = get(idx);
      newVal = Math.max(oldVal, val);
      if (oldVal == newVal) { // no update to make
        return;
      }
    } while (!array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void add(long idx, int val) {
    // Not atomic: a concurrent write to idx between the read and the set is overwritten. Use this
    // only when idx has a single writer, and atomicAdd otherwise.
    int oldVal = get(idx);
    array.set(idx, oldVal + val);
  }

  @Override
  public void min(long idx, int val) {
    int oldVal = get(idx);
    array.set(idx, Integer.min(oldVal, val));
  }

  @Override
  public void max(long idx, int val) {
    int oldVal = get(idx);
    array.set(idx, Integer.max(oldVal, val));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    IntegerProperty that = (IntegerProperty) o;

    // Compares sequentially when already running inside a fork-join pool, and uses the parallel
    // comparison otherwise.
    if (ForkJoinTask.inForkJoinPool()) {
      return ArrayUtils.arrayEqualsSequential(array, that.array);
    } else {
      return ArrayUtils.arrayEqualsParallel(array, that.array);
    }
  }

  /**
   * A constant hash keeps equal contents hashing equally without scanning the array, at the cost
   * of every instance sharing one bucket.
   */
  @Override
  public int hashCode() {
    // Important: don't use array.hashCode(), which is defined by identity
    return 42;
  }
}
