/*
 * Wraps a fastutil open hash set of primitive longs as a LongSet. Storage and lookups go through
 * the one backing set in the final field. A copy or clone owns a separate backing set. equals and
 * hashCode depend solely on that set, and EdgeHashSet builds on this class.
 */
package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;


import oracle.pgx.runtime.collection.MutableCollection;

public class LongHashSet implements LongSet, MutableCollection<Long> {
  private static final int DEFAULT_SIZE = 32;
  private final LongOpenHashSet set;

  public LongHashSet() {
    this(DEFAULT_SIZE);
  }

  public LongHashSet(int size) {
    this(new LongOpenHashSet(size));
  }

  /**
   * Fills a new backing set with other's elements, so no storage is shared between the two sets.
   */
  public LongHashSet(LongHashSet other) {
    this(new LongOpenHashSet(other.set));
  }

  private LongHashSet(LongOpenHashSet set) {
    this.set = set;
  }

  @Override
  public boolean add(long element) {
    return set.add(element);
  }

  @Override
  public boolean contains(long element) {
    return set.contains(element);
  }

  @Override
  public boolean remove(long element) {
    return set.remove(element);
  }

  @Override
  public boolean retainAll(LongSet other) {
    // Kept values go into a list sized to the current set, so the backing set is not altered
    // during its own stream. Example: {10, 20} retained against {30} keeps nothing. 0 ≠ 2, so the
    // set is cleared and true is returned.
    LongCollection newValues = new LongArrayList((int) size());
    stream()
        .filter(other::contains)
        .forEach(newValues::add);
    if (newValues.size() == size()) {
      return false;
    }
    set.clear();
    set.addAll(newValues);
    return true;
  }

  @Override
  public void clear() {
    set.clear();
  }

  @Override
  public long size() {
    return set.size();
  }

  @Override
  public LongHashSet clone() {
    return new LongHashSet(this);
  }

  @Override
  public LongIterator longIterator() {
    return set.iterator();
  }

  @Override
  public int hashCode() {
    return set.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Subclass instances pass this check too, so an EdgeHashSet holding the same values is equal
    // to this set.
    if (!(o instanceof LongHashSet)) {
      return false;
    }
    LongHashSet other = (LongHashSet) o;
    return set.equals(other.set);
  }

  @Override
  public LongIterator iterator() {
    return longIterator();
  }
}
