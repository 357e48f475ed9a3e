package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.floats.FloatIterable;
import it.unimi.dsi.fastutil.floats.FloatIterator;
import it.unimi.dsi.fastutil.floats.FloatSpliterator;
import it.unimi.dsi.fastutil.floats.FloatSpliterators;

import java.util.Objects;
import java.util.Spliterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Common interface for all float collections.
 */
public interface FloatCollection extends GmCollection<Float>, FloatIterable, Cloneable {

  /**
   * Checks if this collection contains the specified float element.
   *
   * @param element the element to look for
   * @return true, if the element was found
   */
  default boolean contains(float element) {
    // Uses primitive ==, so NaN is never found and 0.0f matches -0.0f. Linear scan;
    // implementations may override with a faster lookup.
    return stream().anyMatch(value -> value.floatValue() == element);
  }

  /**
   * Rejects null with a NullPointerException; a non-Float argument fails with ClassCastException.
   */
  @Override
  default boolean contains(Object element) {
    Objects.requireNonNull(element);
    return contains(((Float) element).floatValue());
  }

  /**
   * Adds the specified float element to this collection.
   *
   * @param element the element to add
   * @return true, if the collection was modified
   */
  boolean add(float element);

  /**
   * Removes the specified float element from this collection.
   *
   * @param element the element to remove
   * @return true, if the collection was modified
   */
  boolean remove(float element);

  /**
   * Rejects null with a NullPointerException; a non-Float argument fails with ClassCastException.
   */
  @Override
  default boolean remove(Object element) {
    Objects.requireNonNull(element);
    return remove(((Float) element).floatValue());
  }

  /**
   * Adds all elements of the specified collection to this collection.
   *
   * @param other the collection of elements to add
   * @return true, if the collection was modified
   */
  default boolean addAll(FloatCollection other) {
    // Calls add for every element; count() forces the whole stream, so no element is skipped after
    // the first one is added. Returns true if at least one add changed this collection.
    return other.stream().filter(this::add).count() > 0;
  }

  /**
   * Clears the content of this collection.
   */
  @Override
  void clear();

  @Override
  long size();

  @Override
  FloatCollection clone();

  /**
   * Checks if this collection is empty.
   *
   * @return true, if the collection is empty
   */
  @Override
  default boolean isEmpty() {
    return size() == 0;
  }

  /**
   * @return the type-specific iterator over this collection, the same as {@code iterator()}
   */
  default FloatIterator floatIterator() {
    return iterator();
  }

  @Override
  default FloatSpliterator spliterator() {
    // Size is not given to the spliterator, so streams cannot pre-size. Elements come straight
    // from iterator().
    return FloatSpliterators.asSpliteratorUnknownSize(iterator(), streamCharacteristics());
  }

  /**
   * Returns the spliterator characteristics for this collection.
   *
   * @return spliterator characteristics
   */
  default int streamCharacteristics() {
    // Reports IMMUTABLE even though the collection can change; callers should not mutate while a
    // stream is open.
    return Spliterator.NONNULL | Spliterator.IMMUTABLE;
  }

  /**
   * Stream the elements in this collection into a {@link Stream}.
   *
   * @return the stream
   */
  default Stream<Float> stream() {
    // Sequential stream; parallel use would need a splitting spliterator.
    return StreamSupport.stream(spliterator(), false);
  }
}
