/*
 * Builds a long key mapping while vertices are loaded. addNodeKey gives each new key the next
 * dense id, appending the key to a growable id->key list and storing key->id in a hash map whose
 * -1 default marks absent keys. createIdToKeyArray then copies the list into a factory array, and
 * takeLongKeyToId gives the map away; the LongVertexKeyMapping constructor that takes a builder
 * uses both. Afterwards the map field is null.
 */
package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.impl.JavaLongArray;
import oracle.pgx.runtime.util.collections.maps.Long2IntBigHashMap;

/**
 * A key mapping builder for the {@link LongVertexKeyMapping}. It contains some
 * additional logic that
 * is not needed for a pure {@link LongVertexKeyMapping}
 */
public final class LongVertexKeyMappingBuilder implements VertexKeyMappingBuilder {

  private Long2IntBigHashMap longKeyToId;
  private final LongArrayList idToLongKey;

  public LongVertexKeyMappingBuilder(DataStructureFactory arrayFactory, int size) {
    this.longKeyToId = new Long2IntBigHashMap(arrayFactory, size);
    this.longKeyToId.defaultReturnValue(-1);
    this.idToLongKey = new LongArrayList(size);
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(this.longKeyToId);
  }

  @Override
  public IdType getType() {
    return IdType.LONG;
  }

  @Override
  public int getKeyCount() {
    return this.longKeyToId.size();
  }

  /**
   * Any Number is widened to long, but only the list grows; the map, and so getKeyCount, is
   * unchanged.
   */
  @Override
  public void add(Object key) {
    add(((Number) key).longValue());
  }

  public void add(long key) {
    this.idToLongKey.add(key);
  }

  public int keyToId(long key) {
    return this.longKeyToId.get(key);
  }

  @Override
  public int keyToIntId(Object key) {
    // The cast needs a Long, so an Integer key throws ClassCastException, unlike add and
    // addNodeKey, which widen any Number.
    return keyToId((Long) key);
  }

  @Override
  public void putKeyToId(Object key, int id) {
    putKeyToId((long) key, id);
  }

  public void putKeyToId(long key, int id) {
    this.longKeyToId.put(key, id);
  }

  @Override
  public int getSize() {
    return this.longKeyToId.size();
  }

  @Override
  public int addNodeKey(Object key) {
    return addNodeKey(((Number) key).longValue());
  }

  /**
   * Returns the existing id for a known key, so adding 100, 200, 100 yields ids 0, 1, 0.
   */
  public int addNodeKey(long key) {
    int id = this.longKeyToId.get(key);
    if (id == -1) {
      return addNodeKeyWithoutCheck(key);
    } else {
      return id;
    }
  }

  public int addNodeKeyWithoutCheck(long key) {
    // The new id is the id->key list size, the number of ids handed out, so a repeated key still
    // gets a fresh id and the map then points the key to it.
    int id = this.idToLongKey.size();
    this.longKeyToId.put(key, id);
    this.idToLongKey.add(key);
    return id;
  }

  @Override
  public int addNodeKeyWithoutCheck(Object key) {
    return addNodeKeyWithoutCheck(((Number) key).longValue());
  }

  public LongArray createIdToKeyArray(DataStructureFactory dataStructureFactory) {
    // elements() exposes the backing array, which can be longer than size(), so only size()
    // entries are copied.
    LongArray wrappedIdToIntKey = new JavaLongArray(this.idToLongKey.elements());
    LongArray idToKeyArray = dataStructureFactory.allocateLongArray(this.idToLongKey.size(), Initialize.NO_INIT);
    ArrayUtils.arrayCopyParallel(wrappedIdToIntKey, 0, idToKeyArray, 0, this.idToLongKey.size());
    return idToKeyArray;
  }

  public long idToKey(int id) {
    return this.idToLongKey.getLong(id);
  }

  public Long2IntBigHashMap takeLongKeyToId() {
    // Maps of 1,048,576 entries or more skip trim and are returned as they are.
    if (getSize() < 1024 * 1024) {
      this.longKeyToId.trim();
    }
    Long2IntBigHashMap keyMap = this.longKeyToId;
    this.longKeyToId = null;
    close();
    return keyMap;
  }

  @Override
  public void clear() {
    // Clears the list only; map entries remain, so getSize is unaffected.
    this.idToLongKey.clear();
  }

  /**
   * for debugging;
   */
  @Override
  public String toString() {
    return this.longKeyToId.toString();
  }
}
