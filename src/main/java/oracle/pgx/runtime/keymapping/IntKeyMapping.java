/*
 * Finished int-key mapping in which a hash map gives the id of each key and an IntArray the key of
 * each id. It is either created empty with a size and filled through addMapping, or taken over
 * from an IntKeyMappingBuilder; in both cases absent keys answer -1.
 */
package oracle.pgx.runtime.keymapping;

import java.util.Arrays;

import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.impl.JavaIntArray;
import oracle.pgx.runtime.util.collections.maps.Int2LongHugeHashMap;

public final class IntKeyMapping extends IndexedIntKeyMapping<Int2LongHugeHashMap> implements KeyMapping {

  public IntKeyMapping(DataStructureFactory dataStructureFactory, long size) {
    this(
        allocateEmptyIdToKeyArray(dataStructureFactory, size),
        new Int2LongHugeHashMap(dataStructureFactory, size)
    );
  }

  private IntKeyMapping(IntArray idToIntKey, Int2LongHugeHashMap intKeyToId) {
    super(idToIntKey, intKeyToId);
    // Every constructor passes through here, so a lookup of an absent key returns -1.
    intKeyToId.defaultReturnValue(-1L);
  }

  /**
   * Arguments are evaluated left to right: the id array is copied from the builder's list before
   * takeIntKeyToId closes the builder and releases that list.
   */
  IntKeyMapping(DataStructureFactory dataStructureFactory, IntKeyMappingBuilder mappingBuilder) {
    this(
        mappingBuilder.createIdToKeyArray(dataStructureFactory),
        mappingBuilder.takeIntKeyToId()
    );
  }

  public void addMapping(Object key, long id) {
    addMapping(((Integer) key).intValue(), id);
  }

  /**
   * Writes both directions without checking whether the key or the id is already in use.
   */
  public void addMapping(int key, long id) {
    setKeyToId(key, id);
    setIdToKey(id, key);
  }

  public void setKeyToId(int key, long id) {
    intKeyToId.put(key, id);
  }

  public void setIdToKey(long id, int key) {
    idToIntKey.set(id, key);
  }

  public int idToIntKey(long id) {
    return idToIntKey.get(id);
  }

  @Override
  public Object idToKey(long id) {
    return idToIntKey(id);
  }

  @Override
  public long keyToId(Object key) {
    return keyToId((Integer) key);
  }

  public long keyToId(Integer key) {
    return keyToId(key.intValue());
  }

  public long keyToId(int key) {
    return intKeyToId.get(key);
  }

  @Override
  public long getKeyCount() {
    return intKeyToId.size();
  }

  @Override
  public String toString() {
    // Math.toIntExact throws ArithmeticException when the array is longer than an int can index;
    // only the id-to-key side is printed.
    int[] tempIdToIntKey = new int[Math.toIntExact(idToIntKey.length())];
    ArrayUtils.arrayCopy(idToIntKey, new JavaIntArray(tempIdToIntKey));
    StringBuilder builder = new StringBuilder();
    builder.append("Using int").append("\n");
    builder.append("Ids->Keys: ").append(Arrays.toString(tempIdToIntKey)).append("\n");
    return builder.toString();
  }
}
