/*
 * Holds a finished vertex mapping for long keys: an id->key long array indexed by vertex id and a
 * key->id hash map that answers -1 for absent keys, both kept by the parent class. Construction
 * mirrors the int version: empty with a size, from an id->key array with an optionally rebuilt
 * map, from a LongVertexKeyMappingBuilder, or as a copy whose array is resized. keyToIntId accepts
 * a boxed Long or Integer and widens it to long before the lookup.
 */
package oracle.pgx.runtime.vertexkeymapping;

import java.util.Arrays;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.keymapping.IndexedLongKeyMapping;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.impl.JavaLongArray;
import oracle.pgx.runtime.util.collections.maps.Long2IntBigHashMap;

/**
 * Implementation of {@link VertexKeyMapping} for long keys.
 * <p>
 */

public final class LongVertexKeyMapping extends IndexedLongKeyMapping<Long2IntBigHashMap> implements VertexKeyMapping {

  private final DataStructureFactory dataStructureFactory;

  public LongVertexKeyMapping(DataStructureFactory dataStructureFactory, int size) {
    this(dataStructureFactory, allocateEmptyIdToKeyArray(dataStructureFactory, size),
        new Long2IntBigHashMap(dataStructureFactory, size));
  }

  private LongVertexKeyMapping(DataStructureFactory dataStructureFactory, LongArray idToLongKey,
      Long2IntBigHashMap longKeyToId) {
    super(idToLongKey, longKeyToId);
    this.dataStructureFactory = dataStructureFactory;
    this.longKeyToId.defaultReturnValue(-1);
  }

  LongVertexKeyMapping(DataStructureFactory dataStructureFactory, LongVertexKeyMapping other) {
    this(dataStructureFactory, other, Math.toIntExact(other.idToLongKey.length()));
  }

  /**
   * Copies the given VertexKeyMapping
   *
   * @param newSize Size of the id->key arrays in the new mapping
   */
  private LongVertexKeyMapping(DataStructureFactory dataStructureFactory, LongVertexKeyMapping other, int newSize) {
    // Copies min(newSize, old length) array entries in parallel, but the map is cloned whole
    // whatever newSize is: with old length 8 and newSize 5, the array keeps ids 0..4 while the map
    // keeps all of its entries.
    super(dataStructureFactory.allocateLongArray(newSize), other.longKeyToId.clone(dataStructureFactory));
    this.dataStructureFactory = dataStructureFactory;

    long lengthToCopy = Math.min(newSize, Math.toIntExact(other.idToLongKey.length()));
    ArrayUtils.arrayCopyParallel(other.idToLongKey, 0, this.idToLongKey, 0, lengthToCopy);
    this.longKeyToId.defaultReturnValue(-1);
  }

  LongVertexKeyMapping(DataStructureFactory dataStructureFactory, LongArray idToKey, boolean createKeyToId) {
    super(idToKey, createKeyToId ? new Long2IntBigHashMap(dataStructureFactory, Math.toIntExact(idToKey.length()))
        : null);
    this.dataStructureFactory = dataStructureFactory;
    if (createKeyToId) {
      this.longKeyToId.defaultReturnValue(-1);
      // Scanning ids upward means a key stored at several ids maps to the last of them: [5, 9, 5]
      // gives 5->2 and 9->1.
      for (int i = 0; i < idToKey.length(); ++i) {
        longKeyToId.put(idToKey.get(i), i);
      }
    }
  }

  LongVertexKeyMapping(DataStructureFactory dataStructureFactory, LongVertexKeyMappingBuilder mappingBuilder) {
    // The builder hands its map over and nulls its own field, so it can't do key lookups
    // afterwards.
    this(dataStructureFactory, mappingBuilder.createIdToKeyArray(dataStructureFactory), mappingBuilder.takeLongKeyToId());
  }

  @Override
  public LongVertexKeyMapping clone() {
    DataStructureFactory factory = this.dataStructureFactory;
    return copyRange(factory, Math.toIntExact(this.idToLongKey.length()));
  }

  @Override
  public LongVertexKeyMapping copyRange(DataStructureFactory dataStructureFactory, int newSize) {
    return new LongVertexKeyMapping(dataStructureFactory, this, newSize);
  }

  @Override
  public void addMapping(Object key, int id) {
    // Casting an Object to long unboxes a Long, so an Integer key here throws ClassCastException,
    // unlike keyToIntId, which widens any Number.
    addMapping((long) key, id);
  }

  public void addMapping(Long key, int id) {
    addMapping((long) key, id);
  }

  /**
   * Writes only the key->id side; addMapping calls both setters so that the two directions agree.
   */
  public void setKey2Id(long key, int id) {
    this.longKeyToId.put(key, id);
  }

  public void setId2Key(int id, long key) {
    this.idToLongKey.set(id, key);
  }

  public void addMapping(long key, int id) {
    setKey2Id(key, id);
    setId2Key(id, key);
  }

  public long idToLongKey(int id) {
    return this.idToLongKey.get(id);
  }

  @Override
  public Object idToKey(int id) {
    return idToLongKey(id);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int keyToIntId(Object key) {
    // The assert only runs when assertions are enabled; otherwise any Number is accepted, and an
    // Integer 5 looks up the long key 5.
    assert key.getClass() == IdType.LONG.getTypeClass() || key.getClass() == IdType.INTEGER.getTypeClass();
    return keyToId(((Number) key).longValue());
  }

  public int keyToId(Long key) {
    return keyToId(key.longValue());
  }

  public int keyToId(long key) {
    return this.longKeyToId.get(key);
  }

  @Override
  public int getKeyCountInt() {
    // Counts map entries, not array slots, so unfilled ids or repeated keys make it smaller than
    // the array length.
    return this.longKeyToId.size();
  }

  /**
   * for debugging;
   */
  @Override
  public String toString() {
    // toIntExact throws ArithmeticException if the array length exceeds the int range.
    long[] tempIdToLongKey = new long[Math.toIntExact(this.idToLongKey.length())];
    ArrayUtils.arrayCopyParallel(this.idToLongKey, new JavaLongArray(tempIdToLongKey));
    StringBuilder builder = new StringBuilder();
    builder.append("Using long").append("\n");
    builder.append("Ids->Keys: ").append(Arrays.toString(tempIdToLongKey)).append("\n");
    builder.append("Keys->Ids: ");
    for (Map.Entry<Long, Integer> e : this.longKeyToId.entrySet()) {
      builder.append("[").append(e.getKey()).append("->").append(e.getValue()).append("] ");
    }
    return builder.toString();
  }
}
