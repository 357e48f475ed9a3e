/*
 * Extends the int collection with set operations built on streams. Implementations must supply
 * retainAll.
 */
package oracle.pgx.runtime.collection.set;

import java.util.Spliterator;

import oracle.pgx.runtime.collection.IntCollection;

public interface IntSet extends IntCollection {
  @Override
  boolean add(int e);

  /**
   * True only if each element of this set is found in other. For example, {1, 2} against {1, 2, 3}
   * gives true.
   */
  default boolean containsAll(IntSet other) {
    return stream().allMatch(other::contains);
  }

  default boolean addAll(IntSet other) {
    return other.stream().filter(this::add).count() > 0;
  }

  boolean retainAll(IntSet other);

  default boolean removeAll(IntSet other) {
    return other.stream().filter(this::remove).count() > 0;
  }

  @Override
  IntSet clone();

  @Override
  default int streamCharacteristics() {
    return Spliterator.DISTINCT | Spliterator.NONNULL | Spliterator.IMMUTABLE;
  }
}
