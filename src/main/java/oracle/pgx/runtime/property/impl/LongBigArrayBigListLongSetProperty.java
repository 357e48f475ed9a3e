/*
 * Holds one set of longs per index in two growable lists. elem holds every value in index order,
 * and begin holds the offset in elem where each index's values start. Values must be added in
 * non-decreasing index order. The last index stays open to more values until freeze appends the
 * closing offset, after which index idx spans begin[idx] up to begin[idx + 1]. Locking, freeing
 * and close do nothing.
 */
package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmSetProperty;

public class LongBigArrayBigListLongSetProperty extends GmSetProperty<Long> {
  private final LongBigArrayBigList begin;
  private final LongBigArrayBigList elem;

  public LongBigArrayBigListLongSetProperty() {
    begin = new LongBigArrayBigList();
    elem = new LongBigArrayBigList();
    // begin[0] = 0, so index 0 starts open with no values.
    begin.add(0L);
  }

  private LongBigArrayBigListLongSetProperty(LongBigArrayBigList begin, LongBigArrayBigList elem) {
    this.begin = begin;
    this.elem = elem;
  }

  public LongBigArrayBigList getBegin() {
    return begin;
  }

  public LongBigArrayBigList getValue() {
    return elem;
  }

  /**
   * Appends empty indexes up to newIdxSize, each starting at the current end of elem; a smaller
   * size throws.
   */
  public void adjustSize(long newIdxSize) {

    long oldSize = begin.size64();

    if (newIdxSize < oldSize) {
      throw new IllegalArgumentException("New size should be more than or equal to current size.");
    }

    begin.size(newIdxSize);

    for (long i = oldSize; i < newIdxSize; i++) {

      begin.set(i, elem.size64());
    }
  }

  public void add(long idx, long val) {
    // Skipped indexes get the current end of elem as their start, so they stay empty. Example:
    // begin [0] and elem [5]; add(2, 7) gives begin [0, 1, 1] and elem [5, 7], with index 1 empty.
    if (idx >= begin.size64()) {
      for (long i = begin.size64(); i <= idx; i++) {
        begin.add(elem.size64());
      }
      elem.add(val);
    } else if (idx == begin.size64() - 1) {
      // Adding to the open last index scans only that index's values and drops a duplicate.
      for (long i = begin.getLong(idx); i < elem.size64(); i++) {
        if (elem.getLong(i) == val) {
          return;
        }
      }
      elem.add(val);
    } else {
      // Indexes before the last are closed, so adding to them throws.
      throw new IllegalArgumentException("Adding a string for earlier idx.");
    }
  }

  @Override
  public void add(long idx, Long val) {
    add(idx, val.longValue());
  }

  @Override
  public void freeze() {
    if (isAllocated()) {
      // Appends the closing offset. In the example begin becomes [0, 1, 1, 2], so size() reports 3
      // and size(2) is 1.
      begin.add(elem.size64());
    }
  }

  public boolean contains(long idx, long val) {
    long start = begin.getLong(idx);
    long end = begin.getLong(idx + 1);
    for (long i = start; i < end; i++) {
      if (val == elem.getLong(i)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean contains(long idx, Long val) {
    return contains(idx, val.longValue());
  }

  @Override
  public long size(long idx) {
    long start = begin.getLong((int) idx);
    long end = begin.getLong((int) idx + 1);
    return end - start;
  }

  @Override
  public boolean isEmpty(long idx) {
    return size(idx) == 0;
  }

  @Override
  public long size() {
    return begin.size64() - 1;
  }

  @Override
  public void close() {

  }

  @Override
  public GmSetProperty<Long> clone() {
    return new LongBigArrayBigListLongSetProperty(begin.clone(), elem.clone());
  }

  @Override
  public PropertyType getType() {
    return PropertyType.LONG_SET;
  }

  @Override
  public long getSizeInBytes() {
    // Eight bytes per entry of both lists, plus eight more.
    return (begin.size64() * Long.BYTES + Long.BYTES) + (elem.size64() * Long.BYTES);
  }

  @Override
  public boolean isAllocated() {
    return true;
  }

  @Override
  public void free() {

  }

  @Override
  public void lock() {

  }

  @Override
  public boolean tryLock() {
    return true;
  }

  @Override
  public void unlock() {

  }
}
