/*
 * Wraps a fastutil open hash set of primitive doubles behind the DoubleSet interface. All
 * operations forward to the one backing set held in the final field. Copies and clones get a
 * backing set of their own. equals and hashCode depend only on the backing set's contents.
 */
package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleCollection;
import it.unimi.dsi.fastutil.doubles.DoubleIterator;
import it.unimi.dsi.fastutil.doubles.DoubleOpenHashSet;


import oracle.pgx.runtime.collection.MutableCollection;

public class DoubleHashSet implements DoubleSet, MutableCollection<Double> {
  private static final int DEFAULT_SIZE = 32;
  private final DoubleOpenHashSet set;

  public DoubleHashSet() {
    this(DEFAULT_SIZE);
  }

  public DoubleHashSet(int size) {
    this(new DoubleOpenHashSet(size));
  }

  /**
   * Builds a fresh backing set from other's elements, so the two sets do not share storage
   * afterwards.
   */
  public DoubleHashSet(DoubleHashSet other) {
    this(new DoubleOpenHashSet(other.set));
  }

  private DoubleHashSet(DoubleOpenHashSet set) {
    this.set = set;
  }

  @Override
  public boolean add(double element) {
    return set.add(element);
  }

  @Override
  public boolean contains(double element) {
    return set.contains(element);
  }

  @Override
  public boolean remove(double element) {
    return set.remove(element);
  }

  @Override
  public boolean retainAll(DoubleSet other) {
    // The kept values go to a list presized to the current size, not straight into the set that is
    // being streamed. Example: {1.0, 2.0, 3.0} retained against {2.0} keeps one value. 1 ≠ 3, so
    // the set is cleared, refilled with 2.0, and true is returned.
    DoubleCollection newValues = new DoubleArrayList((int) size());
    stream()
        .filter(other::contains)
        .forEach(newValues::add);
    // If every element survived, the set is not rebuilt and the result is false.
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
  public DoubleHashSet clone() {
    return new DoubleHashSet(this);
  }

  @Override
  public DoubleIterator doubleIterator() {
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
    if (!(o instanceof DoubleHashSet)) {
      return false;
    }
    DoubleHashSet other = (DoubleHashSet) o;
    return set.equals(other.set);
  }

  @Override
  public DoubleIterator iterator() {
    return doubleIterator();
  }
}
