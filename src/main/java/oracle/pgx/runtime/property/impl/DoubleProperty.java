/*
 * Stores double values in a DoubleArray and supports arithmetic updates on them. The atomic
 * variants retry compareAndSet until no other thread has changed the slot in between. add, min and
 * max do a plain read followed by a write. equals compares the arrays element by element.
 */
package oracle.pgx.runtime.property.impl;

import java.util.concurrent.ForkJoinTask;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.DoubleArray;

public final class DoubleProperty extends SynchronizedMemoryResourceWrapper
    implements GmDoubleProperty {

  public final DoubleArray array;

  public DoubleProperty(long size) {
    this(DataStructureFactoryUtils.getDataStructureFactory().allocateDoubleArray(size));
  }

  public DoubleProperty(double[] array) {
    this(DataStructureFactoryUtils.getDataStructureFactory().convert(array));
  }

  public DoubleProperty(DoubleArray array) {
    super(array);
    this.array = array;
  }

  @Override
  public final double get(long idx) {
    return this.array.get(idx);
  }

  @Override
  public final void set(long idx, double val) {
    this.array.set(idx, val);
  }

  @Override
  public Double GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Double val) {
    set(idx, val);
  }

  @Override
  public final long size() {
    return array.length();
  }

  @Override
  public DoubleProperty clone() {
    return new DoubleProperty(this.array.clone());
  }

  @Override
  public void setAll(long dstFrom, DoubleArray src, long srcFrom, long numProps) {
    // Copies numProps values from src, starting at srcFrom, into this property starting at
    // dstFrom.
    ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
  }

  @Override
  public void copy(long fromIndex, GmProperty<Double> o, long toIndex, long length) {
    // Only an exact DoubleProperty is accepted; data flows from this property into o.
    if (o.getClass() != DoubleProperty.class) {
      throw new IllegalArgumentException();
    }
    DoubleProperty other = (DoubleProperty) o;
    ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
  }

  @Override
  public void fill(Double val, long fromIndex, long toIndex) {
    // Unboxes val, so val must not be null.
    ArrayUtils.fillSequential(array, val.doubleValue(), fromIndex, toIndex);
  }

  public DoubleArray getDoubleArray() {
    return this.array;
  }

  @Override
  public long getSizeInBytes() {
    // 8 bytes per double, so 1000 slots give 8000.
    return size() * 8L;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.DOUBLE;
  }

  @Override
  public void atomicAdd(long idx, double val) {
    // Adding zero leaves the value unchanged, so the loop is skipped.
    if (val == 0.0) {
      return;
    }

    double oldVal;
    double newVal;
    // If another thread writes the slot between the read and compareAndSet, the swap fails and the
    // sum is recomputed from the fresh value.
    do {
      oldVal = this.get(idx);
      newVal = oldVal + val;

    } while (!this.array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void atomicMult(long idx, double val) {
    // Multiplying by one changes nothing, so the method returns at once.
    if (val == 1.0) {
      return;
    }

    double oldVal;
    double newVal;
    do {
      oldVal = this.get(idx);
      newVal = oldVal * val;

    } while (!this.array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void atomicMin(long idx, double val) {
    double oldVal;
    double newVal;
    do {
      oldVal = this.get(idx);
      newVal = Math.min(oldVal, val);

      // Returns without writing when the stored value is already no greater than val. For example,
      // stored 3.0 with val 5.0 returns, while val 2.0 tries to write 2.0.
      if (oldVal == newVal) {
        return;
      }

    } while (!this.array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void atomicMax(long idx, double val) {
    double oldVal;
    double newVal;
    do {
      oldVal = this.get(idx);
      newVal = Math.max(oldVal, val);

      // Same early exit as atomicMin, here when the stored value is already at least val.
      if (oldVal == newVal) {
        return;
      }

    } while (!this.array.compareAndSet(idx, oldVal, newVal));
  }

  @Override
  public void add(long idx, double val) {
    // Not atomic: two threads on the same idx can both read oldVal, and one update is then lost.
    // atomicAdd handles concurrent use.
    double oldVal = this.get(idx);
    this.array.set(idx, oldVal + val);
  }

  @Override
  public void min(long idx, double val) {
    double oldVal = this.get(idx);
    this.array.set(idx, Double.min(oldVal, val));
  }

  @Override
  public void max(long idx, double val) {
    double oldVal = this.get(idx);
    this.array.set(idx, Double.max(oldVal, val));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DoubleProperty that = (DoubleProperty) o;
    // Compares sequentially when already running inside a fork-join pool, and in parallel
    // otherwise.
    return ForkJoinTask.inForkJoinPool() ? ArrayUtils.arrayEqualsSequential(array, that.array)
        : ArrayUtils.arrayEqualsParallel(array, that.array);
  }

  @Override
  public int hashCode() {
    // constant hash; equality is decided by comparing the whole array
    return 42;
  }
}
