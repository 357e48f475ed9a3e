/*
 * Builds an int key mapping while vertices are loaded. addNodeKey hands out dense ids 0, 1, 2, ...
 * in first-seen order and records each key both in a growable id->key list and in a key->id hash
 * map that answers -1 for absent keys. When loading is done, createIdToKeyArray copies the list
 * into a factory-allocated array and takeIntKeyToId gives away the map. Those two results feed an
 * IntVertexKeyMappingImpl, and afterwards the map field is null, so the builder can no longer do
 * key lookups.
 */
package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.impl.JavaIntArray;
import oracle.pgx.runtime.util.collections.maps.Int2IntBigHashMap;

/**
 * A key mapping builder for the {@link IntVertexKeyMappingImpl}-type. It contains some additional logic that
 * is not needed for a pure {@link IntVertexKeyMappingImpl}
 */
public final class IntVertexKeyMappingBuilder implements VertexKeyMappingBuilder {

  private Int2IntBigHashMap intKeyToId;
  private final IntArrayList idToIntKey;

  /**
   * The map's default of -1 is what addNodeKey tests to tell an unseen key from one that already
   * has an id.
   */
  protected IntVertexKeyMappingBuilder(DataStructureFactory arrayFactory, int size) {
    this.intKeyToId = new Int2IntBigHashMap(arrayFactory, size);
    this.intKeyToId.defaultReturnValue(-1);
    this.idToIntKey = new IntArrayList(size);
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(this.intKeyToId);
  }

  @Override
  public IdType getType() {
    return IdType.INTEGER;
  }

  @Override
  public int getKeyCount() {
    return this.intKeyToId.size();
  }

  /**
   * Appends to the id->key list only and leaves the key->id map unchanged, so getKeyCount and
   * getSize, which report the map size, don't count this key. The Object must be an Integer for
   * the cast to succeed.
   */
  @Override
  public void add(Object key) {
    this.idToIntKey.add((int) key);
  }

  public int keyToId(int key) {
    return this.intKeyToId.get(key);
  }

  public int keyToId(Integer key) {
    return keyToId(key.intValue());
  }

  @Override
  public int keyToIntId(Object key) {
    return keyToId((int) key);
  }

  @Override
  public void putKeyToId(Object key, int id) {
    putKeyToId((int) key, id);
  }

  public void putKeyToId(int key, int id) {
    this.intKeyToId.put(key, id);
  }

  @Override
  public int getSize() {
    return this.intKeyToId.size();
  }

  @Override
  public int addNodeKey(Object key) {
    return addNodeKey((int) key);
  }

  public int addNodeKey(Integer key) {
    return addNodeKey(key.intValue());
  }

  /**
   * Looks the key up first, so a repeated key gets back its existing id: adding 42, 17, 42 yields
   * ids 0, 1, 0.
   */
  public int addNodeKey(int key) {
    int id = this.intKeyToId.get(key);
    if (id == -1) {
      return addNodeKeyWithoutCheck(key);
    } else {
      return id;
    }
  }

  public int addNodeKeyWithoutCheck(int key) {
    // The new id is the id->key list size, the number of ids handed out, so a repeated key still
    // gets a fresh id and the map then points the key to it.
    int id = this.idToIntKey.size();
    this.intKeyToId.put(key, id);
    this.idToIntKey.add(key);
    return id;
  }

  @Override
  public int addNodeKeyWithoutCheck(Object key) {
    return addNodeKeyWithoutCheck((int) key);
  }

  public IntArray createIdToKeyArray(DataStructureFactory dataStructureFactory) {
    // elements() is the list's backing array, which may be longer than its size, so only the first
    // size entries are copied.
    IntArray wrappedIdToIntKey = new JavaIntArray(this.idToIntKey.elements());
    IntArray idToKeyArray = dataStructureFactory.allocateIntArray(this.idToIntKey.size(), Initialize.NO_INIT);
    ArrayUtils.arrayCopyParallel(wrappedIdToIntKey, 0, idToKeyArray, 0, this.idToIntKey.size());
    return idToKeyArray;
  }

  public int idToKey(int id) {
    return this.idToIntKey.getInt(id);
  }

  public Int2IntBigHashMap takeIntKeyToId() {
    // Only maps below 1,048,576 entries are trimmed; larger ones are handed over as they are.
    if (getSize() < 1024 * 1024) {
      this.intKeyToId.trim();
    }
    Int2IntBigHashMap keyMap = this.intKeyToId;
    this.intKeyToId = null;
    close();
    return keyMap;
  }

  /**
   * Empties the id->key list only; the key->id map keeps its entries, so getSize is unchanged.
   */
  @Override
  public void clear() {
    this.idToIntKey.clear();
  }

  /**
   * for debugging;
   */
  @Override
  public String toString() {
    return this.intKeyToId.toString();
  }
}
