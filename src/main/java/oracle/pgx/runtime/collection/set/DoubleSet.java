/*
 * Extends the double collection with set operations. addAll, removeAll and containsAll are derived
 * from streams plus the single-element add, remove and contains.
 */
package oracle.pgx.runtime.collection.set;

import java.util.Spliterator;

import oracle.pgx.runtime.collection.DoubleCollection;

public interface DoubleSet extends DoubleCollection {
  @Override
  boolean add(double e);

  default boolean containsAll(DoubleSet other) {
    return stream().allMatch(other::contains);
  }

  /**
   * Each of other's elements is added inside the filter, and only newly inserted ones are counted.
   * Adding {1.0, 2.0} to {2.0} counts one and returns true.
   */
  default boolean addAll(DoubleSet other) {
    return other.stream().filter(this::add).count() > 0;
  }

  boolean retainAll(DoubleSet other);

  default boolean removeAll(DoubleSet other) {
    return other.stream().filter(this::remove).count() > 0;
  }

  @Override
  DoubleSet clone();

  @Override
  default int streamCharacteristics() {
    return Spliterator.DISTINCT | Spliterator.NONNULL | Spliterator.IMMUTABLE;
  }
}
