/*
 * Base for properties holding a set of values per index. Members are added and queried one at a
 * time by index through add, contains, size and isEmpty. The whole-set operations inherited from
 * GmProperty (GET, SET, fill, copy) throw UnsupportedOperationException unless a subclass
 * overrides them.
 */
package oracle.pgx.runtime.property;

import java.util.Set;

import oracle.pgx.common.types.PropertyType;

public abstract class GmSetProperty<T> implements GmProperty<Set<T>> {

  public abstract void add(long sourceGlobalVertexId, T val);

  /**
   * Does nothing by default, so calling it is harmless on implementations that do not need it.
   */
  public void freeze() {
  }

  public abstract boolean contains(long sourceGlobalVertexId, T val);

  public abstract long size(long sourceGlobalVertexId);

  public abstract boolean isEmpty(long sourceGlobalVertexId);

  @Override
  public abstract long size();

  @Override
  public abstract void close();

  @Override
  public abstract GmSetProperty<T> clone();

  @Override
  public abstract PropertyType getType();

  @Override
  public abstract long getSizeInBytes();

  @Override
  public Set<T> GET(long globalVertexId) {
    // Whole-set reads are refused here, so callers must use the per-member methods or an override.
    throw new UnsupportedOperationException();
  }

  @Override
  public void SET(long globalVertexId, Set<T> val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void fill(Set<T> val, long from, long to) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(long index, GmProperty<Set<T>> other, long srcFrom, long len) {
    throw new UnsupportedOperationException();
  }

  /**
   * Optimize the set property. If the property does not support optimization, it does nothing.
   * 
   * @return the optimized property
   */
  public GmSetProperty<T> optimize() {
    // Returning the same instance lets callers always reassign the result, whether or not it
    // changed.
    return this;
  }

}
