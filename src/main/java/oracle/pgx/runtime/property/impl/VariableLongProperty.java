/*
 * Holds a growable sequence of longs in a BigLongSegmentList, unlike the fixed-size array-backed
 * properties. The size changes only through add, which appends, or resize; set refuses indices at
 * or past the current size. Reads, writes, clone and copy work on the list, while every
 * arithmetic, atomic and bulk operation throws UnsupportedOperationException. Closing the list in
 * doFree releases its memory.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

public class VariableLongProperty extends AbstractSynchronizedMemoryResource implements GmLongProperty {

  private static final long LONG_SIZE_IN_BYTES = 8L;

  /**
   * Owned by this property and closed in doFree.
   */
  private final BigLongSegmentList list;

  public VariableLongProperty(DataStructureFactory dataStructureFactory) {
    this(new BigLongSegmentList(dataStructureFactory));
  }

  /**
   * Wraps the given list as is, with no copying.
   */
  private VariableLongProperty(BigLongSegmentList list) {
    this.list = list;
  }

  /**
   * Shares o's list rather than duplicating it, so both wrappers see the same entries.
   */
  private VariableLongProperty(VariableLongProperty o) {
    this(o.list);
  }

  public void resize(long size) {
    list.resize(size, true);
  }

  @Override
  public final long get(long idx) {
    return list.get(idx);
  }

  @Override
  public final void set(long idx, long val) {
    // Only existing entries can be overwritten; to grow the list, use add or resize.
    if (idx >= list.size()) {
      throw new IndexOutOfBoundsException();
    }
    list.set(idx, val);
  }

  @Override
  public void setAll(long dstFrom, LongArray src, long srcFrom, long numProps) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void fill(Long val, long fromIndex, long toIndex) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void atomicAdd(long idx, long val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void atomicMult(long idx, long val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void atomicMin(long idx, long val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void atomicMax(long idx, long val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void add(long idx, long val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void min(long idx, long val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void max(long idx, long val) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Long GET(long idx) {
    return get(idx);
  }

  @Override
  public void SET(long idx, Long val) {
    set(idx, val);
  }

  @Override
  public GmProperty<Long> clone() {
    // Builds a new list from the same factory and appends each value in iteration order, so the
    // copy owns separate storage of equal size.
    VariableLongProperty copy = new VariableLongProperty(list.getDataStructureFactory());
    for (long value : list) {
      copy.add(value);
    }
    return copy;
  }

  @Override
  public final long size() {
    return list.size();
  }

  @Override
  public void copy(long fromIndex, GmProperty<Long> other, long otherFromIndex, long length) {
    // Entries flow from this property into other, starting at fromIndex here and at otherFromIndex
    // there.
    if (other instanceof VariableLongProperty) {
      VariableLongProperty otherVLP = (VariableLongProperty) other;
      // overwrite existing entries and append past the end of the target
      for (long i = 0; i < length; i++) {
        // For example, with other.size() 5, otherFromIndex 4 and length 3, index 4 is overwritten
        // and two values are appended; if otherFromIndex lies beyond other's size, values go on
        // the end, not at otherFromIndex.
        if (otherFromIndex + i < otherVLP.size()) {
          otherVLP.set(i + otherFromIndex, get(i + fromIndex));
        } else {
          otherVLP.list.add(get(i + fromIndex));
        }
      }
      return;
    }
    throw new IllegalArgumentException(
        "cannot copy to different property implementation type yet. Expected type " + this.getClass()
            + " but was "
            + other.getClass());
  }

  @Override
  public PropertyType getType() {
    return PropertyType.LONG;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    VariableLongProperty that = (VariableLongProperty) o;

    // Equality depends only on the contents of the two lists.
    return list.equalsBigLongList(that.list);
  }

  @Override
  public int hashCode() {
    return 3420;
  }

  @Override
  protected void doFree() {
    // Releases the list's memory when the resource is freed.
    list.close();
  }

  @Override
  public long getSizeInBytes() {
    // Counts 8 bytes per stored long, for example 1000 entries take 8000 bytes.
    return size() * LONG_SIZE_IN_BYTES;
  }

  /**
   * Appends one value at the end and grows size() by one.
   */
  public void add(long val) {
    list.add(val);
  }
}
