package oracle.pgx.runtime.property.impl;

import java.util.HashSet;
import java.util.Set;

import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A frozen ( static ) abstraction around a set of strings.
 */
public class StringSetProperty extends GmStringSetProperty {

  // begin[idx] manages elements in set idx
  // begin length is the number of sets plus one
  private final LongArray begin;

  // elem[begin[idx] .. begin[idx+1]] keeps all the elements in set idx
  // elem length should be equal to the sum of sizes of all sets in the mapping
  private final GenericArray<String> elem;

  /**
   * Next index of begin to be written; entries below it are final, and index currentBegin - 1 is
   * the set still open for adds.
   */
  private long currentBegin;
  /**
   * Next free slot in elem, which is also the end of the set being filled.
   */
  private long currentElem;

  /**
   * Create a dense string set labels group
   * @param size      Graph size or edge/vertex size
   * @param elemSize  The total number of elements over all sets
   */
  public StringSetProperty(long size, long elemSize) {
    begin = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size + 1);
    elem = DataStructureFactoryUtils.getDataStructureFactory().allocateGenericArray(elemSize, String.class);
    begin.set(0, 0);
    currentBegin = 1;
    currentElem = 0;
  }

  /**
   * Creates a string set property from CSR representation.
   * @param begin lookup index.
   * @param values containing strings.
   */
  public StringSetProperty(LongArray begin, GenericArray<String> values) {
    this.begin = begin;
    this.elem = values;
    // A property built from given arrays counts as fully filled, so later add calls always fail
    // with the ordering exception.
    this.currentBegin = this.begin.length();
    this.currentElem = elem.length();
  }

  public LongArray getBegin() {
    return begin;
  }

  public GenericArray<String> getValue() {
    return elem;
  }

  @Override
  public void add(long idx, String val) {
    // Indices skipped between the last set and idx get empty sets by pointing their begin at the
    // same offset.
    if (idx >= currentBegin) { // allocate new labels set
      final long endLastSet = currentElem;

      // idx not known yet, but will have empty set
      for (long i = currentBegin; i <= idx; ++i) {
        begin.set(i, endLastSet);
      }
      currentBegin = idx + 1;
      elem.set(currentElem, val);
      currentElem++;
    } else if (idx == currentBegin - 1) {
      //add to an existing member, so eliminate duplicated strings
      long firstOfList = begin.get(idx);
      // Duplicates are only looked for within the open set, which holds its elements at
      // begin[idx]..currentElem-1.
      for (long i = firstOfList; i < currentElem; ++i) {
        if (elem.get(i).equals(val)) {
          return;
        }
      }
      elem.set(currentElem, val);
      currentElem++;

    } else {
      // sets must be filled in ascending idx order
      throw new IllegalArgumentException("Adding a string for earlier idx.");
    }
  }

  @Override
  public void freeze() {
    if (isAllocated()) {
      // begin of non-added vertices is same idx as last non-changed member
      while (currentBegin < begin.length()) {
        begin.set(currentBegin, currentElem);
        ++currentBegin;
      }
      begin.set(size(), currentElem);

      // currentElem will have the same dimension of elem; no resizing is needed
      if (currentElem != this.elem.length()) {
        throw new IllegalStateException();
      }
    }
  }

  @Override
  public boolean contains(long idx, String val) {
    final long start = begin.get(idx);
    final long end = begin.get(idx + 1);
    for (long i = start; i < end; ++i) {
      if (val.equals(elem.get(i))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Set<String> GET(long idx) {
    final Set<String> ret = new HashSet<>();
    final long start = begin.get(idx);
    final long end = begin.get(idx + 1);
    for (long i = start; i < end; ++i) {
      ret.add(elem.get(i));
    }
    return ret;
  }

  @Override
  public long size(long idx) {
    final long start = begin.get(idx);
    final long end = begin.get(idx + 1);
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
  public GmStringSetProperty clone() {
    return new StringSetProperty(begin.clone(), elem.clone());
  }

  @Override
  public long getSizeInBytes() {
    long sumOfAllStringLength = 0;
    for (long i = 0; i < elem.length(); ++i) {
      sumOfAllStringLength += elem.get(i).length();
    }
    // begin entries as longs, one extra long, a 4-byte reference per element, plus one unit per
    // character of every string.
    return begin.length() * Long.BYTES + Long.BYTES + elem.length() * Integer.BYTES + sumOfAllStringLength;
  }

  @Override
  public boolean isAllocated() {
    // Reports allocated while either array still holds storage.
    return begin.isAllocated() || elem.isAllocated();
  }

  @Override
  public void free() {
    // The finally block makes sure elem is freed even when freeing begin throws.
    try {
      begin.free();
    } finally {
      elem.free();
    }
  }

  @Override
  public void lock() {
    begin.lock();
    elem.lock();
  }

  @Override
  public boolean tryLock() {
    if (!begin.tryLock()) {
      return false;
    } else if (!elem.tryLock()) {
      // Releases the first lock if the second cannot be taken, so a failed tryLock leaves nothing
      // locked.
      begin.unlock();
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void unlock() {
    try {
      begin.unlock();
    } finally {
      elem.unlock();
    }
  }

  /**
   * generate a string pool based on the whole elem array
   * @return a stringpool
   */
  public StringPool genStringPool() {
    final StringPool stringPool = StringPool.createPoolAllStringPool();

    for (int i = 0; i < elem.length(); i++) {
      stringPool.store(elem.get(i));
    }

    return stringPool;
  }
}
