/*
 * Wraps a fastutil open hash set of primitive booleans so elements stay unboxed. Each query and
 * update forwards to the one backing set in the final field. A copy or clone gets its own backing
 * set. Equality and hashing look only at that backing set.
 */
package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.booleans.BooleanCollection;
import it.unimi.dsi.fastutil.booleans.BooleanIterator;
import it.unimi.dsi.fastutil.booleans.BooleanOpenHashSet;


import oracle.pgx.runtime.collection.MutableCollection;

public class BooleanHashSet implements BooleanSet, MutableCollection<Boolean> {
  private static final int DEFAULT_SIZE = 32;
  private final BooleanOpenHashSet set;

  public BooleanHashSet() {
    this(DEFAULT_SIZE);
  }

  public BooleanHashSet(int size) {
    this(new BooleanOpenHashSet(size));
  }

  /**
   * Copies other's elements into a new backing set, so later changes to either set leave the other
   * unchanged.
   */
  public BooleanHashSet(BooleanHashSet other) {
    this(new BooleanOpenHashSet(other.set));
  }

  private BooleanHashSet(BooleanOpenHashSet set) {
    this.set = set;
  }

  @Override
  public boolean add(boolean element) {
    return set.add(element);
  }

  @Override
  public boolean contains(boolean element) {
    return set.contains(element);
  }

  @Override
  public boolean remove(boolean element) {
    return set.remove(element);
  }

  @Override
  public boolean retainAll(BooleanSet other) {
    // Kept elements are first gathered into a separate list so the backing set is not modified
    // while its own stream is being traversed. Example: {true, false} retained against {true}
    // gathers [true]. Since 1 ≠ 2, the set is cleared, refilled with true, and the call returns
    // true.
    BooleanCollection newValues = new BooleanArrayList((int) size());
    stream()
        .filter(other::contains)
        .forEach(newValues::add);
    // An equal count means nothing was dropped, so the set stays as it is and false is returned.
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
  public BooleanHashSet clone() {
    return new BooleanHashSet(this);
  }

  @Override
  public BooleanIterator booleanIterator() {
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
    if (!(o instanceof BooleanHashSet)) {
      return false;
    }
    BooleanHashSet other = (BooleanHashSet) o;
    return set.equals(other.set);
  }

  @Override
  public BooleanIterator iterator() {
    return booleanIterator();
  }
}
