/*
 * Serves a double property from two arrays. An index with its highest bit set addresses the
 * materialized array at an offset decoded from that index, and any other index addresses the
 * source array directly. Reads, writes and atomic operations all use this same split. Atomic
 * operations apply a function inside a compare-and-set retry loop, and plain add, min and max go
 * through them. Bulk operations and clone throw NotImplementedException.
 */
package oracle.pgx.runtime.gmgraphwithdelta;

import java.util.function.DoubleUnaryOperator;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DoubleArray;

import org.apache.commons.lang3.NotImplementedException;

public class DeltaGraphDoubleProperty extends SynchronizedMemoryResourceWrapper implements GmDoubleProperty {
  final DoubleArray source;
  final DoubleArray materialized;
  /**
   * The reported size comes from the constructor and is not derived from either array.
   */
  private final long size;

  public DeltaGraphDoubleProperty(DoubleArray source, DoubleArray materialized, long size) {
    // Only the materialized array is handed to the wrapper, which matches getSizeInBytes counting
    // materialized entries alone.
    super(materialized);
    this.source = source;
    this.materialized = materialized;
    this.size = size;
  }

  @Override
  public double get(long idx) {
    // The highest bit marks the index as pointing into the materialized array, and
    // getValueFromMarkedPointer yields the offset within it.
    if (GmGraphWithDeltaUtils.isHighestBitSet(idx)) {
      long offset = GmGraphWithDeltaUtils.getValueFromMarkedPointer(idx);
      assert offset < materialized.length();
      return materialized.get(offset);
    } else {
      assert idx < source.length();
      return source.get(idx);
    }
  }

  @Override
  public void set(long idx, double val) {
    if (GmGraphWithDeltaUtils.isHighestBitSet(idx)) {
      long offset = GmGraphWithDeltaUtils.getValueFromMarkedPointer(idx);
      assert offset < materialized.length();
      materialized.set(offset, val);
    } else {
      assert idx < source.length();
      source.set(idx, val);
    }
  }

  @Override
  public void setAll(final long dstFrom, final DoubleArray src, final long srcFrom, final long numProps) {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public void fill(final Double val, final long fromIndex, final long toIndex) {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public void copy(final long fromIndex, final GmProperty<Double> other, final long otherFromIndex,
      final long length) {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public PropertyType getType() {
    return PropertyType.DOUBLE;
  }

  @Override
  public GmProperty<Double> clone() {
    throw new NotImplementedException("not implemented");
  }


  @Override
  public void atomicAdd(long idx, double val) {
    atomicDispatcher(idx, oldValue -> oldValue + val);
  }

  @Override
  public void atomicMult(long idx, double val) {
    atomicDispatcher(idx, oldValue -> oldValue * val);
  }

  @Override
  public void atomicMin(long idx, double val) {
    atomicDispatcher(idx, oldValue -> Math.min(oldValue, val));
  }

  @Override
  public void atomicMax(long idx, double val) {
    atomicDispatcher(idx, oldValue -> Math.max(oldValue, val));
  }

  /**
   * The plain add, min and max also go through the compare-and-set versions.
   */
  @Override
  public void add(long idx, double val) {
    atomicAdd(idx, val);
  }

  @Override
  public void min(long idx, double val) {
    atomicMin(idx, val);
  }

  @Override
  public void max(long idx, double val) {
    atomicMax(idx, val);
  }

  @Override
  public long getSizeInBytes() {
    // Only materialized entries are counted; for example, 1000 entries give 1000 times
    // SIZE_OF_Double bytes, and the source array adds nothing.
    return materialized.length() * UnsafeUtils.SIZE_OF_Double;
  }

  @Override
  public Double GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Double val) {
    set(idx, val);
  }

  private void atomicDispatcher(long idx, DoubleUnaryOperator op) {
    // The array is picked by the same marked-index rule as in get and set before the retry loop
    // runs.
    if (GmGraphWithDeltaUtils.isHighestBitSet(idx)) {
      doActionAtomic(materialized, GmGraphWithDeltaUtils.getValueFromMarkedPointer(idx), op);
    } else {
      doActionAtomic(source, idx, op);
    }
  }

  private void doActionAtomic(DoubleArray array, long offset, DoubleUnaryOperator op) {
    assert offset < array.length();
    double oldVal;
    double newVal;
    // The loop re-reads and recomputes until compareAndSet succeeds, so a value that another
    // thread changed between the read and the write is not overwritten with a stale result.
    do {
      oldVal = array.get(offset);
      newVal = op.applyAsDouble(oldVal);
    } while (!array.compareAndSet(offset, oldVal, newVal));
  }
}
