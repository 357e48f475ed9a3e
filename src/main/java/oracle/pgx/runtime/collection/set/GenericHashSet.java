/*
 * The one backing java.util.HashSet in the final field carries all storage and lookups. Copies are
 * made with HashSet.clone. equals and hashCode delegate to the backing set.
 */
package oracle.pgx.runtime.collection.set;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.runtime.collection.MutableCollection;

/**
 * General set implementation wrapping java.util.HashSet.
 */
public final class GenericHashSet<T> implements GenericSet<T>, MutableCollection<T> {
  private static final int DEFAULT_SIZE = 32;
  private final HashSet<T> set;

  public GenericHashSet() {
    this(DEFAULT_SIZE);
  }

  public GenericHashSet(int size) {
    this(new HashSet<T>(size));
  }

  public GenericHashSet(GenericHashSet<T> other) {
    // HashSet.clone is shallow: the copy holds the same element references, not copies of the
    // elements.
    this((HashSet<T>) other.set.clone());
  }

  private GenericHashSet(HashSet<T> set) {
    this.set = set;
  }

  @Override
  public boolean add(Object element) {
    // The cast is unchecked, so the element is stored exactly as given.
    return set.add((T) element);
  }

  @Override
  public boolean remove(Object value) {
    return set.remove(value);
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
  public Iterator<T> iterator() {
    return set.iterator();
  }

  @Override
  public boolean retainAll(GenericSet<T> other) {
    // Survivors are gathered apart from the streamed set. If their count equals the size, nothing
    // changed and false is returned; otherwise the set is cleared and refilled with them.
    List<T> newValues = new ArrayList<>((int) size());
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
  public GenericHashSet<T> clone() {
    return new GenericHashSet<>(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GenericHashSet)) {
      return false;
    }
    GenericHashSet<?> other = (GenericHashSet<?>) o;
    // Compares the backing HashSets, so two instances with the same elements are equal whatever
    // their type parameter.
    return set.equals(other.set);
  }

  @Override
  public int hashCode() {
    return set.hashCode();
  }
}
