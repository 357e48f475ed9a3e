/*
 * Declares a long-indexed list of objects, adding element access, appends and membership tests to
 * BigList.
 */
package oracle.pgx.runtime.util.collections.lists;

import java.util.Collection;

public interface BigObjectList<T> extends Iterable<T>, BigList {

  void set(long index, T element);

  T get(long index);

  void add(T element);

  void addAll(Collection<T> elements);

  boolean contains(T element);

  BigObjectList<T> clone();

}
