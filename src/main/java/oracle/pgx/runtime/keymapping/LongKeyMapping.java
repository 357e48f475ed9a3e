package oracle.pgx.runtime.keymapping;

import java.util.Arrays;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.impl.JavaLongArray;
import oracle.pgx.runtime.util.collections.maps.Long2LongHugeHashMap;

/**
 * Two-way mapping between long keys and dense ids. It is backed by an id-indexed array of keys and
 * a hash map from key to id.
 */
public final class LongKeyMapping extends IndexedLongKeyMapping<Long2LongHugeHashMap> implements KeyMapping {

  public LongKeyMapping(DataStructureFactory dataStructureFactory, long size) {
    this(allocateEmptyIdToKeyArray(dataStructureFactory, size),
        new Long2LongHugeHashMap(dataStructureFactory, size));
  }

  private LongKeyMapping(LongArray idToLongKey, Long2LongHugeHashMap longKeyToId) {
    super(idToLongKey, longKeyToId);
    // Absent keys read as -1, so keyToId returns -1 for any key that was never added.
    longKeyToId.defaultReturnValue(-1L);
  }

  /**
   * This constructor takes all its data from a builder, specifically, the key mappings of the
   * builder. After creating this LongKeyMapping, the builder is no longer in a valid state and any
   * method operating on it must no longer be called. However, the method
   * {@link KeyMappingBuilder#close() close()} is allowed to be called.
   *
   * @param mappingBuilder builder providing the keymapping data
   */
  LongKeyMapping(DataStructureFactory dataStructureFactory, LongKeyMappingBuilder mappingBuilder) {
    // Java evaluates arguments left to right, so the key array is copied before takeLongKeyToId
    // closes the builder and releases its key list.
    this(mappingBuilder.createIdToKeyArray(dataStructureFactory), mappingBuilder.takeLongKeyToId());
  }

  public void addMapping(Object key, long id) {
    addMapping(((Long) key).longValue(), id);
  }

  public void addMapping(Long key, long id) {
    addMapping(key.longValue(), id);
  }

  public void setKey2Id(long key, long id) {
    longKeyToId.put(key, id);
  }

  public void setId2Key(long id, long key) {
    idToLongKey.set(id, key);
  }

  /**
   * Neither direction is checked first. Re-adding a key overwrites its id in the map, while the
   * slot of its previous id still holds the key.
   */
  public void addMapping(long key, long id) {
    setKey2Id(key, id);
    setId2Key(id, key);
  }

  public long idToLongKey(long id) {
    return idToLongKey.get(id);
  }

  @Override
  public Object idToKey(long id) {
    return idToLongKey(id);
  }

  @Override
  public long keyToId(Object key) {
    // Integer keys are accepted as well and widened to long. The check runs only with assertions
    // enabled.
    assert (key.getClass() == IdType.LONG.getTypeClass()
        || key.getClass() == IdType.INTEGER.getTypeClass());
    return keyToId(((Number) key).longValue());
  }

  public long keyToId(Long key) {
    return keyToId(key.longValue());
  }

  public long keyToId(long key) {
    return longKeyToId.get(key);
  }

  @Override
  public long getKeyCount() {
    // Counts map entries, that is distinct keys, not the length of the id array.
    return longKeyToId.size();
  }

  @Override
  public String toString() {
    // toIntExact throws ArithmeticException once the id array holds more than Integer.MAX_VALUE
    // entries.
    long[] tempIdToLongKey = new long[Math.toIntExact(idToLongKey.length())];
    ArrayUtils.arrayCopyParallel(idToLongKey, new JavaLongArray(tempIdToLongKey));
    StringBuilder builder = new StringBuilder();
    builder.append("Using long\n");
    builder.append("Ids->Keys: ").append(Arrays.toString(tempIdToLongKey)).append("\n");
    return builder.toString();
  }
}
