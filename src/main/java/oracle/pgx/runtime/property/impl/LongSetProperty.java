/*
 * Builds one set of longs per index in two fixed-size LongArrays, with begin holding offsets into
 * elem. The first constructor sizes begin for size indexes plus one closing offset, and elem for
 * exactly elemSize values. add fills both in index order, using currentBegin and currentElem as
 * write cursors, and freeze writes the remaining offsets. Lock, unlock and free act on both
 * arrays, begin first.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

public class LongSetProperty extends GmSetProperty<Long> {
  // the elements of set idx are elem[begin[idx]] .. elem[begin[idx + 1] - 1]
  private final LongArray begin;
  private final LongArray elem;

  /**
   * Next begin slot to write; every index below it already has its start offset.
   */
  private long currentBegin;
  /**
   * Next free slot in elem, equal to the count of values stored so far.
   */
  private long currentElem;

  public LongSetProperty(long size, long elemSize) {
    begin = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size + 1);
    elem = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(elemSize);
    begin.set(0, 0);
    currentBegin = 1;
    currentElem = 0;
  }

  public LongSetProperty(LongArray begin, LongArray values) {
    this.begin = begin;
    this.elem = values;
    // Treats the given arrays as complete, with both cursors placed at their ends.
    currentBegin = begin.length();
    currentElem = values.length();
  }

  public LongArray getBegin() {
    return begin;
  }

  public LongArray getValue() {
    return elem;
  }

  public void add(long idx, long val) {
    // Example with size 3 and elemSize 2: after add(0, 5), add(2, 7) sets begin[1] and begin[2] to
    // 1, stores 7 at elem[1], and leaves currentBegin 3 and currentElem 2.
    if(idx >= currentBegin) {
      for(long i = currentBegin; i <= idx; i++) {
        begin.set(i, currentElem);
      }
      currentBegin = idx + 1;
      elem.set(currentElem, val);
      currentElem++;
    } else if(idx == currentBegin  - 1) {
      // Duplicates are looked for only among the open last index's values.
      for (long i = begin.get(idx); i < currentElem; i++) {
        if (elem.get(i) == val) {
          return;
        }
      }
      elem.set(currentElem, val);
      currentElem++;
    } else {
      throw new IllegalArgumentException("Adding a string for earlier idx.");
    }
  }

  @Override
  public void add(long idx, Long val) {
    add(idx, val.longValue());
  }

  @Override
  public void freeze() {
    if(isAllocated()) {

      // Offsets not yet written get the end of the values; in the example begin[3] = 2 closes
      // index 2.
      while (currentBegin < begin.length()) {
        begin.set(currentBegin, currentElem);
        currentBegin++;
      }
      begin.set(size(), currentElem);
      // elemSize must equal the number of distinct values actually added, or IllegalStateException
      // is thrown.
      if (currentElem != elem.length()) {
        throw new IllegalStateException();
      }
    }
  }

  @Override
  public boolean contains(long idx, Long val) {
    long start = begin.get(idx);
    long end = begin.get(idx + 1);
    for (long i = start; i < end; i++) {
      // Compares boxed val with each stored long, so a null val throws NullPointerException.
      if (val.equals(elem.get(i))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public long size(long idx) {
    long start = begin.get(idx);
    long end = begin.get(idx + 1);
    return end - start;
  }

  @Override
  public boolean isEmpty(long idx) {
    return size(idx) == 0;
  }

  @Override
  public long size() {
    return begin.length() - 1;
  }

  @Override
  public void close() {
    begin.close();
    elem.close();
  }

  @Override
  public GmSetProperty<Long> clone() {
    return new LongSetProperty(begin.clone(), elem.clone());
  }

  @Override
  public PropertyType getType() {
    return PropertyType.RO_STRING_SET;
  }

  @Override
  public long getSizeInBytes() {
    return (begin.length() * 8L + 8L) + (elem.length() * 8L);
  }

  @Override
  public boolean isAllocated() {
    return begin.isAllocated() || elem.isAllocated();
  }

  @Override
  public void free() {
    begin.free();
    elem.free();
  }

  @Override
  public void lock() {
    begin.lock();
    elem.lock();
  }

  @Override
  public boolean tryLock() {
    // Releases begin when elem cannot be taken, so a failed call leaves neither lock held.
    if (!begin.tryLock()) {
      return false;
    }
    if (!elem.tryLock()) {
      begin.unlock();
      return false;
    }
    return true;
  }

  @Override
  public void unlock() {
    // The finally block still unlocks elem if unlocking begin throws.
    try {
      begin.unlock();
    } finally {
      elem.unlock();
    }
  }
}
