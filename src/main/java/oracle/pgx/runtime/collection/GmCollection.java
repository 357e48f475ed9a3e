package oracle.pgx.runtime.collection;

import java.util.Random;

import oracle.pgx.common.Measurable;

import org.apache.commons.lang3.NotImplementedException;

/**
 * A GmCollection can contain an arbitrary amount of elements. It is the root of the GM collection
 * hierarchy and provides only methods that are applicable for all kinds of collections.
 *
 * @param <T> Type parameter for this collection
 */
public interface GmCollection<T> extends Measurable, Cloneable, Iterable<T> {

  /**
   * Used for random element selection
   */
  Random RANDOM = new Random();

  /**
   * Clears the content of this collection.
   */
  void clear();

  /**
   * Returns the number of elements in this collection.
   *
   * @return the number of elements
   */
  long size();

  /**
   * Checks if this collection is empty.
   *
   * @return true, if the collection is empty
   */
  default boolean isEmpty() {
    return size() == 0;
  }

  /**
   * Checks if this collection contains the specified element.
   *
   * @param element the element to look for in this collection
   * @return true, if this collection contains the specified element
   */
  boolean contains(Object element);

  /**
   * Removes the specified element from this collection.
   *
   * @param element the element to remove
   * @return true, if the collection was modified
   */
  boolean remove(Object element);

  /**
   * Creates a copy of this collection.
   *
   * @return the cloned collection
   */
  GmCollection clone();

  /**
   * Checks if this collection is mutable.
   *
   * @return true, if this collection is mutable
   */
  boolean isMutable();

  /**
   * Returns a mutable version of this collection.
   *
   * @return a mutable version of this collection
   */
  GmCollection toMutable();

  /**
   * Any collection that does not override this throws when its memory size is requested.
   */
  @Override
  default long getSizeInBytes() {
    throw new NotImplementedException("not implemented");
  }
}
