/*
 * Extends the float collection with set operations. Only retainAll needs an implementation; the
 * others are stream-based defaults.
 */
package oracle.pgx.runtime.collection.set;

import java.util.Spliterator;

import oracle.pgx.runtime.collection.FloatCollection;

public interface FloatSet extends FloatCollection {
  @Override
  boolean add(float e);

  default boolean containsAll(FloatSet other) {
    return stream().allMatch(other::contains);
  }

  default boolean addAll(FloatSet other) {
    return other.stream().filter(this::add).count() > 0;
  }

  boolean retainAll(FloatSet other);

  /**
   * Removes each of other's elements from this set and counts the successful removals. Removing
   * {1f, 9f} from {1f, 2f} counts one and returns true.
   */
  default boolean removeAll(FloatSet other) {
    return other.stream().filter(this::remove).count() > 0;
  }

  @Override
  FloatSet clone();

  @Override
  default int streamCharacteristics() {
    return Spliterator.DISTINCT | Spliterator.NONNULL | Spliterator.IMMUTABLE;
  }
}
