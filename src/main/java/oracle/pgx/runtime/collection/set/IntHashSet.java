/*
 * Wraps a fastutil open hash set of primitive ints as an IntSet. Each call forwards to the one
 * backing set in the final field. Copies and clones get their own backing set. equals and hashCode
 * look only at that backing set, and VertexHashSet inherits this behavior.
 */
package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;


import oracle.pgx.runtime.collection.MutableCollection;

public class IntHashSet implements IntSet, MutableCollection<Integer> {
  private static final int DEFAULT_SIZE = 32;
  private final IntOpenHashSet set;

  public IntHashSet() {
    this(DEFAULT_SIZE);
  }

  public IntHashSet(int size) {
    this(new IntOpenHashSet(size));
  }

  /**
   * Copies other's elements into a new backing set, so the two sets change independently.
   */
  public IntHashSet(IntHashSet other) {
    this(new IntOpenHashSet(other.set));
  }

  private IntHashSet(IntOpenHashSet set) {
    this.set = set;
  }

  @Override
  public boolean add(int element) {
    return set.add(element);
  }

  @Override
  public boolean contains(int element) {
    return set.contains(element);
  }

  @Override
  public boolean remove(int element) {
    return set.remove(element);
  }

  @Override
  public boolean retainAll(IntSet other) {
    // Kept values are collected into a separate list, not written into the set being streamed.
    // Example: {1, 2, 3} retained against {2, 3, 4} keeps [2, 3]. 2 ≠ 3, so the set becomes {2, 3}
    // and true is returned.
    IntCollection newValues = new IntArrayList((int) size());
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
  public IntHashSet clone() {
    return new IntHashSet(this);
  }

  @Override
  public IntIterator intIterator() {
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
    // instanceof also accepts subclasses, so a VertexHashSet with the same elements compares equal
    // to this set.
    if (!(o instanceof IntHashSet)) {
      return false;
    }
    IntHashSet other = (IntHashSet) o;
    return set.equals(other.set);
  }

  @Override
  public IntIterator iterator() {
    return intIterator();
  }
}
