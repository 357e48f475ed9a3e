package oracle.pgx.runtime.collection;

import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Common interface for all generic collections.
 *
 * @param <T> type parameter of the collection
 */
public interface GenericCollection<T> extends GmCollection<T> {

  /**
   * Checks if this collection contains the specified element.
   *
   * @param element the element to look for
   * @return true, if the element was found
   */
  @Override
  default boolean contains(Object element) {
    // Uses Objects.equals, so null can be searched for, and it matches a null element. Linear scan
    // unless an implementation overrides it.
    return stream().anyMatch(item -> Objects.equals(item, element));
  }

  /**
   * Adds the specified element to this collection.
   *
   * @param element the element to add
   * @return true, if the collection was modified
   */
  boolean add(T element);

  /**
   * Removes the specified element from this collection.
   *
   * @param element the element to remove
   * @return true, if the collection was modified
   */
  @Override
  boolean remove(Object element);

  /**
   * Adds all elements of the specified collection to this collection.
   *
   * @param other the collection of elements to add to this collection
   * @return true, if the collection was modified
   */
  default boolean addAll(GenericCollection<T> other) {
    // count() drains the whole stream, so every element is offered to add. Returns true if any add
    // changed this collection.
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
  GenericCollection<T> clone();

  /**
   * Checks if this collection is empty.
   *
   * @return true, if the collection is empty
   */
  @Override
  default boolean isEmpty() {
    return size() == 0;
  }

  @Override
  default Spliterator<T> spliterator() {
    // Size is unknown to the spliterator; elements come straight from iterator().
    return Spliterators.spliteratorUnknownSize(iterator(), streamCharacteristics());
  }

  /**
   * Returns the spliterator characteristics for this collection.
   *
   * @return spliterator characteristics
   */
  default int streamCharacteristics() {
    // NONNULL is reported even though contains allows null; an implementation that stores null
    // must override this.
    return Spliterator.NONNULL | Spliterator.IMMUTABLE;
  }

  /**
   * Stream the elements in this collection into a {@link Stream}.
   *
   * @return the stream
   */
  default Stream<T> stream() {
    return StreamSupport.stream(spliterator(), false);
  }
}
