package oracle.pgx.runtime.string;

import java.util.Iterator;
import java.util.List;

/**
 * A string pool that associates an id to every string that is put into this pool. Can be queried for
 * the id of a string or the string reached by a certain id.
 */
public interface IndexedStringPool extends GenericStringPool<Integer> {

  /**
   * Puts a string into this pool. Returns the internal, associated id of the string.
   *
   * @param string string entry
   * @return id of string
   */
  int put(String string);

  /**
   * Returns the string associated with given id.
   *
   * @param stringId string id
   * @return string associated with given id
   */
  String get(int stringId);

  /**
   * Boxes the int id; put decides the value, including any exception from the policy.
   */
  @Override
  default Integer store(String string) {
    return put(string);
  }

  @Override
  default String get(Integer key) {
    // Unboxing a null key throws a NullPointerException.
    return get(key.intValue());
  }

  @Override
  int size();

  @Override
  IndexedStringPool clone();

  List<String> getStrings();

  /**
   * Iterates in id order, because position i in getStrings is id i.
   */
  @Override
  default Iterator<String> iterator() {
    return getStrings().iterator();
  }
}
