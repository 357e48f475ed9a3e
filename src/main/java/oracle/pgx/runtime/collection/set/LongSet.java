/*
 * Extends the long collection with set operations. The defaults route every element through add,
 * remove or contains.
 */
package oracle.pgx.runtime.collection.set;

import java.util.Spliterator;

import oracle.pgx.runtime.collection.LongCollection;

public interface LongSet extends LongCollection {
  @Override
  boolean add(long e);

  default boolean containsAll(LongSet other) {
    return stream().allMatch(other::contains);
  }

  default boolean addAll(LongSet other) {
    return other.stream().filter(this::add).count() > 0;
  }

  boolean retainAll(LongSet other);

  /**
   * Counts the elements of other that were actually removed from this set, and returns true when
   * at least one was.
   */
  default boolean removeAll(LongSet other) {
    return other.stream().filter(this::remove).count() > 0;
  }

  @Override
  LongSet clone();

  @Override
  default int streamCharacteristics() {
    return Spliterator.DISTINCT | Spliterator.NONNULL | Spliterator.IMMUTABLE;
  }
}
