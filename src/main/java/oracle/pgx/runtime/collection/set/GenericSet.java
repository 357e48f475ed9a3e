/*
 * Extends the generic collection with set operations. containsAll, addAll and removeAll are
 * stream-based defaults, and implementations supply retainAll.
 */
package oracle.pgx.runtime.collection.set;

import java.util.Spliterator;

import oracle.pgx.runtime.collection.GenericCollection;

public interface GenericSet<T> extends GenericCollection<T> {
  @Override
  boolean add(T e);

  /**
   * Checks this set against other: the result is true when each element here is also contained in
   * other.
   */
  default boolean containsAll(GenericSet<T> other) {
    return stream().allMatch(other::contains);
  }

  default boolean addAll(GenericSet<T> other) {
    return other.stream().filter(this::add).count() > 0;
  }

  boolean retainAll(GenericSet<T> other);

  default boolean removeAll(GenericSet<T> other) {
    return other.stream().filter(this::remove).count() > 0;
  }

  @Override
  GenericSet<T> clone();

  @Override
  default int streamCharacteristics() {
    return Spliterator.DISTINCT | Spliterator.NONNULL | Spliterator.IMMUTABLE;
  }
}
