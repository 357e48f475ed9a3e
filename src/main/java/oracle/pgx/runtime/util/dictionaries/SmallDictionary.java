package oracle.pgx.runtime.util.dictionaries;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Open address hash map for strings
 */
public class SmallDictionary<ObjectType> implements Dictionary<ObjectType> {

  /**
   * Default return value of the map. It tells putIfAbsent that a key was absent and is what
   * getCodeWord reports for a missing entry.
   */
  private static final int NIL_CODE_WORD = -1;

  // map from string to assigned code words
  private final Object2IntMap<ObjectType> objectToCodeWord;

  // list of string entries by code word
  private final List<ObjectType> objects;

  /**
   * Ctor
   */
  protected SmallDictionary() {
    objectToCodeWord = new Object2IntOpenHashMap<ObjectType>();
    objects = new ArrayList<ObjectType>();
    // Must be set so that getInt and putIfAbsent return -1, not 0, for absent keys. Code word 0 is
    // a real entry.
    objectToCodeWord.defaultReturnValue(NIL_CODE_WORD);
  }

  /**
   * Copy ctor
   */
  public SmallDictionary(SmallDictionary<ObjectType> other) {
    // New map and list are built, so later puts on either dictionary do not affect the other. The
    // entry objects themselves are shared.
    this.objectToCodeWord = new Object2IntOpenHashMap<ObjectType>(other.objectToCodeWord);
    this.objects = new ArrayList<ObjectType>(other.objects);
    // Set again so the copy also answers -1 for absent keys.
    objectToCodeWord.defaultReturnValue(NIL_CODE_WORD);
  }

  @Override
  public SmallDictionary<ObjectType> clone() {
    return new SmallDictionary<>(this);
  }

  // Javadoc inherited from Dictionary
  @Override
  public int size() {
    int dictionarySize = objectToCodeWord.size();
    // Each newly inserted key appends exactly one list element, so map and list sizes must stay
    // equal.
    assert dictionarySize == objects.size();
    return dictionarySize;
  }

  // Javadoc inherited from Dictionary
  @Override
  public Object2IntMap<ObjectType> getObjectToCodeWord() {
    // Returns the live map. Changes made through it bypass the size invariant checked in size().
    return objectToCodeWord;
  }

  // Javadoc inherited from Dictionary
  @Override
  public List<ObjectType> getObjects() {
    // Returns the live list, indexed by code word.
    return objects;
  }

  // Javadoc inherited from Dictionary
  @Override
  public int putIfAbsent(ObjectType entry, int nextCodeWord) {
    // Returns the default value -1 when the key was absent and has just been mapped to
    // nextCodeWord.
    int prevValue = objectToCodeWord.putIfAbsent(entry, nextCodeWord);
    if (prevValue == NIL_CODE_WORD) {
      // The list position equals the code word only when nextCodeWord equals size() at this point,
      // as in the one-argument overload.
      objects.add(entry);
      return nextCodeWord;
    } else {
      return prevValue;
    }
  }

  // Javadoc inherited from Dictionary
  @Override
  public boolean contains(ObjectType entry) {
    return objectToCodeWord.containsKey(entry);
  }

  // Javadoc inherited from Dictionary
  @Override
  public int getCodeWord(ObjectType entry) {
    // Returns -1 for an entry that is not contained.
    return objectToCodeWord.getInt(entry);
  }

  // Javadoc inherited from Dictionary
  @Override
  public ObjectType getObject(int codeWord) {
    // The code word is a list index, so an unknown code throws IndexOutOfBoundsException.
    return objects.get(codeWord);
  }

}
