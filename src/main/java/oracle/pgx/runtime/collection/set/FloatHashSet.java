/*
 * Wraps a fastutil open hash set of primitive floats as a FloatSet. Every operation delegates to
 * the one backing set in the final field. Copy construction and clone produce an independent
 * backing set. Equality and hash code come from that backing set alone.
 */
package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.floats.FloatIterator;
import it.unimi.dsi.fastutil.floats.FloatOpenHashSet;


import oracle.pgx.runtime.collection.MutableCollection;

public class FloatHashSet implements FloatSet, MutableCollection<Float> {
  private static final int DEFAULT_SIZE = 32;
  private final FloatOpenHashSet set;

  public FloatHashSet() {
    this(DEFAULT_SIZE);
  }

  public FloatHashSet(int size) {
    this(new FloatOpenHashSet(size));
  }

  /**
   * The new backing set is filled with other's elements, so edits to the copy do not reach the
   * original.
   */
  public FloatHashSet(FloatHashSet other) {
    this(new FloatOpenHashSet(other.set));
  }

  private FloatHashSet(FloatOpenHashSet set) {
    this.set = set;
  }

  @Override
  public boolean add(float element) {
    return set.add(element);
  }

  @Override
  public boolean contains(float element) {
    return set.contains(element);
  }

  @Override
  public boolean remove(float element) {
    return set.remove(element);
  }

  @Override
  public boolean retainAll(FloatSet other) {
    // Survivors are first put in a separate list so the backing set is not changed while it is
    // being streamed. Example: {0.5f, 1.5f} retained against {0.5f, 1.5f} keeps both. The count
    // matches, so nothing is rebuilt and false is returned.
    FloatCollection newValues = new FloatArrayList((int) size());
    stream()
        .filter(other::contains)
        .forEach(newValues::add);
    if (newValues.size() == size()) {
      return false;
    }
    // Reached only when some element was dropped: the set is emptied, then refilled with the
    // survivors.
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
  public FloatHashSet clone() {
    return new FloatHashSet(this);
  }

  @Override
  public FloatIterator floatIterator() {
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
    if (!(o instanceof FloatHashSet)) {
      return false;
    }
    FloatHashSet other = (FloatHashSet) o;
    return set.equals(other.set);
  }

  @Override
  public FloatIterator iterator() {
    return floatIterator();
  }
}
