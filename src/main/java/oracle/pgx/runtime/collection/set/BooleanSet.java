/*
 * Adds set operations to the boolean collection. containsAll, addAll and removeAll are built from
 * streams over the single-element methods; retainAll is left to implementations.
 */
package oracle.pgx.runtime.collection.set;

import java.util.Spliterator;

import oracle.pgx.runtime.collection.BooleanCollection;

public interface BooleanSet extends BooleanCollection {
  @Override
  boolean add(boolean e);

  /**
   * True when every element of this set is also in other, which also holds for an empty set.
   */
  default boolean containsAll(BooleanSet other) {
    return stream().allMatch(other::contains);
  }

  default boolean addAll(BooleanSet other) {
    return other.stream().filter(this::add).count() > 0;
  }

  boolean retainAll(BooleanSet other);

  default boolean removeAll(BooleanSet other) {
    return other.stream().filter(this::remove).count() > 0;
  }

  @Override
  BooleanSet clone();

  @Override
  default int streamCharacteristics() {
    return Spliterator.DISTINCT | Spliterator.NONNULL | Spliterator.IMMUTABLE;
  }
}
