package oracle.pgx.runtime.util.dictionaries;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;

/**
 * Interface for string dictionary
 */
public interface Dictionary<ObjectType> extends Cloneable {


  /**
   * Number of entries in the dictionary
   *
   * @return the size of the dictionary
   */
  int size();

  /**
   * Return the underlying map object
   */
  Object2IntMap<ObjectType> getObjectToCodeWord();

  /**
   * Return the object list
   */
  List<ObjectType> getObjects();

  /**
   * Put an entry in the dictionary.
   *
   * @param entry the entry
   * @return the newly assigned code word or the code word if already contained.
   */
  default int putIfAbsent(ObjectType entry) {
    // Uses the current size as the code word, so entries added only through this overload get
    // dense codes 0..n-1 in insertion order. For example, a dictionary holding 3 entries assigns 3
    // to a new one.
    return putIfAbsent(entry, size());
  }

  /**
   * Put an entry in the dictionary given a code word for that entry.
   *
   * @param entry the entry
   * @return the newly assigned code word or the code word if already contained.
   */
  int putIfAbsent(ObjectType entry, int nextCodeWord);

  /**
   * Check if the dictionary contains an entry.
   *
   * @param entry the entry
   * @return whether the entry is contained in the dictionary
   */
  boolean contains(ObjectType entry);

  /**
   * Get the code word for an entry.
   *
   * @param entry the entry
   * @return the code word (-1 if not contained)
   */
  int getCodeWord(ObjectType entry);

  /**
   * Get the object for a code word.
   *
   * @param codeWord the code word
   * @return the object
   */
  ObjectType getObject(int codeWord);

}
