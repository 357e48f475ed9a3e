/*
 * Holds a finished vertex mapping for int keys in two parts kept by the parent class: an id->key
 * array indexed by vertex id and a key->id hash map that answers -1 for absent keys. It is built
 * empty with a size, from an existing id->key array (optionally rebuilding the map from it), from
 * a builder's array and map, or by copying another instance. addMapping writes both directions,
 * while setKeyToId and setIdToKey each write one side and leave keeping the two consistent to the
 * caller.
 */
package oracle.pgx.runtime.vertexkeymapping;

import java.util.Arrays;
import java.util.Map;

import oracle.pgx.runtime.keymapping.IndexedIntKeyMapping;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.impl.JavaIntArray;
import oracle.pgx.runtime.util.collections.maps.Int2IntBigHashMap;

/**
 * Implementation of {@link IntVertexKeyMapping} for int keys.
 * <p>
 */

public final class IntVertexKeyMappingImpl extends IndexedIntKeyMapping<Int2IntBigHashMap> implements IntVertexKeyMapping {

  private final DataStructureFactory dataStructureFactory;

  public IntVertexKeyMappingImpl(DataStructureFactory dataStructureFactory, int size) {
    this(dataStructureFactory, allocateEmptyIdToKeyArray(dataStructureFactory, size),
        new Int2IntBigHashMap(dataStructureFactory, size));
  }

  /**
   * The constructors that build or take over a map set its default to -1, so keyToId returns -1
   * for an absent key.
   */
  private IntVertexKeyMappingImpl(DataStructureFactory dataStructureFactory, IntArray idToIntKey,
      Int2IntBigHashMap intKeyToId) {
    super(idToIntKey, intKeyToId);
    this.dataStructureFactory = dataStructureFactory;
    this.intKeyToId.defaultReturnValue(-1);
  }

  IntVertexKeyMappingImpl(DataStructureFactory dataStructureFactory, IntVertexKeyMappingImpl other) {
    this(dataStructureFactory, other, Math.toIntExact(other.idToIntKey.length()));
  }

  /**
   * Copies the given VertexKeyMapping
   *
   * @param newSize Size of the id->key arrays in the new mapping
   */
  private IntVertexKeyMappingImpl(DataStructureFactory dataStructureFactory, IntVertexKeyMappingImpl other, int newSize) {
    // The id->key array is resized, but the key->id map is cloned whole, so the copy's
    // getKeyCountInt equals the source's. Only min(newSize, old length) ids are copied: with old
    // length 10, a newSize of 4 copies ids 0..3, and a newSize of 16 copies all 10.
    super(dataStructureFactory.allocateIntArray(newSize), other.intKeyToId.clone(dataStructureFactory));
    this.dataStructureFactory = dataStructureFactory;

    long lengthToCopy = Math.min(newSize, Math.toIntExact(other.idToIntKey.length()));
    ArrayUtils.arrayCopy(other.idToIntKey, 0, this.idToIntKey, 0, lengthToCopy);
    this.intKeyToId.defaultReturnValue(-1);
  }

  /**
   * With createKeyToId the map is rebuilt by scanning ids upward, so for a repeated key the
   * highest id wins: keys [7, 3, 7] give 7->2 and 3->1.
   */
  IntVertexKeyMappingImpl(DataStructureFactory dataStructureFactory, IntArray idToKey, boolean createKeyToId) {
    super(idToKey, createKeyToId ? new Int2IntBigHashMap(dataStructureFactory, Math.toIntExact(idToKey.length())) : null);
    this.dataStructureFactory = dataStructureFactory;
    if (createKeyToId) {
      this.intKeyToId.defaultReturnValue(-1);
      for (int i = 0; i < idToKey.length(); ++i) {
        this.intKeyToId.put(idToKey.get(i), i);
      }
    }
  }

  IntVertexKeyMappingImpl(DataStructureFactory dataStructureFactory, IntVertexKeyMappingBuilder mappingBuilder) {
    // The builder's map is taken over, not copied, and the builder's own map field is null
    // afterwards.
    this(dataStructureFactory, mappingBuilder.createIdToKeyArray(dataStructureFactory), mappingBuilder.takeIntKeyToId());
  }

  @Override
  public IntVertexKeyMappingImpl clone() {
    // Keeps the same length and the factory this mapping was built with; copyRange instead uses
    // the factory it is given, which the copy then keeps.
    return copyRange(dataStructureFactory, Math.toIntExact(this.idToIntKey.length()));
  }

  @Override
  public IntVertexKeyMappingImpl copyRange(DataStructureFactory dataStructureFactory, int newSize) {
    return new IntVertexKeyMappingImpl(dataStructureFactory, this, newSize);
  }

  @Override
  public void addMapping(Object key, int id) {
    addMapping((int) key, id);
  }

  public void addMapping(int key, int id) {
    setKeyToId(key, id);
    setIdToKey(id, key);
  }

  public void setKeyToId(int key, int id) {
    this.intKeyToId.put(key, id);
  }

  public void setIdToKey(int id, int key) {
    this.idToIntKey.set(id, key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int idToIntKey(int id) {
    return this.idToIntKey.get(id);
  }

  @Override
  public Object idToKey(int id) {
    return idToIntKey(id);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int keyToIntId(Object key) {
    return keyToId((int) key);
  }

  public int keyToId(Integer key) {
    return keyToId(key.intValue());
  }

  @Override
  public int keyToId(int key) {
    return this.intKeyToId.get(key);
  }

  @Override
  public int getKeyCountInt() {
    // Counts key->id entries, which can be fewer than the id->key array length when slots are
    // unfilled or keys repeat.
    return this.intKeyToId.size();
  }

  /**
   * for debugging;
   */
  @Override
  public String toString() {
    // Math.toIntExact throws ArithmeticException if the array is longer than an int can index.
    int[] tempIdToIntKey = new int[Math.toIntExact(this.idToIntKey.length())];
    ArrayUtils.arrayCopy(this.idToIntKey, new JavaIntArray(tempIdToIntKey));
    StringBuilder builder = new StringBuilder();
    builder.append("Using int").append("\n");
    builder.append("Ids->Keys: ").append(Arrays.toString(tempIdToIntKey)).append("\n");
    builder.append("Keys->Ids: ");
    for (Map.Entry<Integer, Integer> e : this.intKeyToId.entrySet()) {
      builder.append("[").append(e.getKey()).append("->").append(e.getValue()).append("] ");
    }
    return builder.toString();
  }
}
