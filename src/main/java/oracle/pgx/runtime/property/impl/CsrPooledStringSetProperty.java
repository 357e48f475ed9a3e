/*
 * Stores a string set per index in compressed sparse row form: begin[i] and begin[i+1] bound the
 * strings of index i inside elem, and every stored string passes through a StringPool. Sets are
 * built by calling add with non-decreasing indices, which advances two cursors; freeze then closes
 * the remaining ranges. optimize may replace the finished property with a bitmap form. The
 * ConvertibleToCsr methods build a reverse index from string ids back to indices.
 */
package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.string.StringPoolPolicy;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class CsrPooledStringSetProperty extends GmStringSetProperty implements ConvertibleToCsr {
  private static final long SIZE_OF_HASH_ENTRY = 40;

  private final LongArray begin;
  private final GenericArray<String> elem;
  private StringPool pool;
  private final boolean hasSharedPool;
  /**
   * Next begin slot not yet written; every begin entry below it already holds a start offset.
   */
  private long currentBegin;
  /**
   * Number of strings written so far, which is also the next free slot in elem.
   */
  private long currentElem;

  public CsrPooledStringSetProperty(long size, long elemSize, StringPool pool, boolean hasSharedPool) {
    // begin gets size+1 entries so the last index also has an end offset. elemSize must equal the
    // exact number of strings that will be added, because freeze checks it.
    begin = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size + 1);
    elem = (GenericArray<String>) DataStructureFactoryUtils.getDataStructureFactory().allocateGenericArray(elemSize,
        String.class);
    begin.set(0, 0);
    currentBegin = 1;
    currentElem = 0;
    this.pool = pool;
    this.hasSharedPool = hasSharedPool;
  }

  public CsrPooledStringSetProperty(long size, long elemSize, StringPool pool) {
    this(size, elemSize, pool, false);
  }

  public CsrPooledStringSetProperty(long size, long elemSize, boolean hasSharedPool) {
    this(size, elemSize, StringPool.createPoolAllStringPool(), hasSharedPool);
  }

  public CsrPooledStringSetProperty(long size, long elemSize) {
    this(size, elemSize, false);
  }

  public CsrPooledStringSetProperty(LongArray begin, GenericArray<String> values, StringPool pool,
      boolean hasSharedPool) {
    this.begin = begin;
    this.elem = values;
    this.pool = pool;
    this.hasSharedPool = hasSharedPool;
    // Arrays passed in are treated as complete, so both cursors start at the ends of the arrays.
    currentBegin = this.begin.length();
    currentElem = this.elem.length();
  }

  public LongArray getBegin() {
    return begin;
  }

  public GenericArray<String> getValue() {
    return elem;
  }

  public StringPool getPool() {
    return pool;
  }

  public boolean hasSharedPool() {
    return hasSharedPool;
  }

  @Override
  public long getSizeInBytes() {
    // Counts 8 bytes per begin slot plus 8, 8 per elem reference and 40 per pooled string. For
    // example, size 3, 5 strings and 2 pooled strings give 32+8+40+80 = 160.
    return begin.length() * 8L + 8L
        + elem.length() * 8L
        + pool.size() * SIZE_OF_HASH_ENTRY;
  }

  @Override
  public void add(long idx, String val) {
    // For a new idx, every begin slot from currentBegin up to idx gets currentElem, so skipped
    // indices get empty ranges. Starting fresh, add(0,"a") takes the middle branch and writes
    // elem[0]. add(2,"b") then sets begin[1] = begin[2] = 1, which leaves index 1 empty, and
    // writes elem[1].
    if (idx >= currentBegin) {
      // new entry for a new vertex or vertex with degree 0
      for (long i = currentBegin; i <= idx; i++) {
        begin.set(i, currentElem);
      }
      currentBegin = idx + 1;

      // add string to pool, we assume that it does not exists as this is
      // the first insertion for idx
      String pooled = this.pool.store(val);
      // add value
      elem.set(currentElem, pooled);
      currentElem++;
    } else if (idx == currentBegin - 1) {
      // idx is the last vertex inserted - check if string already exists
      for (long i = begin.get(idx); i < currentElem; i++) {
        if (elem.get(i).equals(val)) {
          return;
        }
      }

      // We assume the string does not exists here, as the last inserted idx
      // is idx.
      String pooled = this.pool.store(val);
      elem.set(currentElem, pooled);
      currentElem++;
    } else {
      throw new IllegalArgumentException("Adding a string for earlier idx.");
    }
  }

  @Override
  public boolean contains(long idx, String val) {
    long start = begin.get(idx);
    long end = begin.get(idx + 1);

    for (long i = start; i < end; i++) {
      // Matches by reference against the instance that pool.get returns for val, not by equals.
      if (pool.get(val) == elem.get(i)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Set<String> GET(long idx) {
    Set<String> ret = new HashSet<>();
    long start = begin.get(idx);
    long end = begin.get(idx + 1);

    for (long i = start; i < end; i++) {
      ret.add(elem.get(i));
    }
    return ret;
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
  public void freeze() {
    if (isAllocated()) {
      while (currentBegin < begin.length()) {
        // fill remaining begin elements
        begin.set(currentBegin, currentElem);
        currentBegin++;
      }
      // also set an additional element
      begin.set(size(), currentElem);

      // sanity check
      if (currentElem != elem.length()) {
        // Thrown when the element count given at construction differs from the number of strings
        // actually added.
        throw new IllegalStateException();
      }
    }
  }

  @Override
  public void close() {
    begin.close();
    elem.close();
    this.pool = null;
  }

  @Override
  public GmStringSetProperty clone() {
    return new CsrPooledStringSetProperty(begin.clone(), elem.clone(), pool.clone(), hasSharedPool);
  }

  public BitmapPooledStringSetProperty toBitmapPooledStringSetProperty() {
    if (hasSharedPool) {
      throw new IllegalStateException("When having a shared pool, converting is not allowed");
    }

    // The bitmap gets its own pool clone, whose limited pooling policy is sized to the current
    // number of pooled strings.
    StringPool clonedPool = this.pool.clone(StringPoolPolicy.limitedPoolingPolicy(pool.size()));
    BitmapPooledStringSetProperty bitmapProperty =
        new BitmapPooledStringSetProperty(size(), clonedPool);

    for (long i = 0; i < size(); i++) {
      for (long j = begin.get(i); j < begin.get(i + 1); j++) {
        bitmapProperty.add(i, elem.get(j));
      }
    }
    bitmapProperty.freeze();
    return bitmapProperty;
  }

  @Override
  public GmStringSetProperty optimize() {
    // After a conversion this property is closed, so callers must keep only the returned object.
    if (BitmapPooledStringSetProperty.preferBitmapOverCsr(size(), pool.size()) && !hasSharedPool()) {
      GmStringSetProperty ret = this.toBitmapPooledStringSetProperty();
      this.close();
      return ret;
    } else {
      return this;
    }
  }

  @Override
  public boolean isAllocated() {
    return begin.isAllocated();
  }

  @Override
  public void free() {
    this.begin.free();
    this.elem.free();
    this.pool = null;
  }

  @Override
  public void lock() {
    // All three lock methods delegate to begin only; elem is not locked here.
    this.begin.lock();
  }

  @Override
  public boolean tryLock() {
    return this.begin.tryLock();
  }

  @Override
  public void unlock() {
    this.begin.unlock();
  }

  @Override
  public Object2IntMap<String> getStringToIdMap() {
    // Ids follow the pool's iteration order starting at 0, and the linked map keeps that order.
    // For example, a pool iterating "x" then "y" maps x to 0 and y to 1.
    Object2IntMap<String> map = new Object2IntLinkedOpenHashMap<>();
    int idx = 0;
    for (String string : this.getPool()) {
      map.put(string, idx);
      idx++;
    }
    return map;
  }

  @Override
  public void buildBeginArray(Object2IntMap<String> stringToIdxMap, LongArray begin) {
    // Fills begin with a count per string id, not with offsets. Each worker thread counts into its
    // own clone of begin, and all clones are then summed back into begin. begin must therefore
    // start at zero, because every clone starts as a copy of it. For example, sets {a} and {a,b}
    // with a=0 and b=1 give counts [2,1].
    final List<LongArray> localCounts = Collections.synchronizedList(new ArrayList<LongArray>());
    Parallel.foreach(new ThreadPool.ForEachLongWithState<LongArray>(elem.length()) {
      @Override
      public LongArray threadInit() {
        LongArray localCount = begin.clone();
        localCounts.add(localCount);
        return localCount;
      }

      @Override
      public void doSegment(long from, long to, LongArray localCount) {
        for (long i = from; i < to; i++) {
          long index = stringToIdxMap.getInt(elem.get(i));
          localCount.set(index, localCount.get(index) + 1);
        }
      }
    });

    // add up all thread-local counts to `begin`
    for (LongArray localCount : localCounts) {
      for (long i = 0; i < begin.length(); ++i) {
        begin.set(i, begin.get(i) + localCount.get(i));
      }
    }
    AutoCloseableHelper.closeAll(localCounts);
  }

  @Override
  public void buildValueArray(Object2IntMap<String> stringToIdxMap, LongArray ignore, LongArray values) {
    // The array named ignore is only cloned into cursors, so it must hold each id's start offset.
    // Each cursor advances as entries are written. Continuing the example with offsets [0,2],
    // values becomes [0,1,1], the indices that hold each string.
    try (LongArray cursors = ignore.clone()) {
      for (long i = 0; i < size(); ++i) {
        for (long j = begin.get(i); j < begin.get(i + 1); ++j) {
          int index = stringToIdxMap.getInt(elem.get(j));
          long cursor = cursors.get(index);
          values.set(cursor, i);
          cursors.set(index, cursor + 1);
        }
      }
    }
  }

}
