package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.apache.commons.lang3.NotImplementedException;

/**
 * This is a more memory efficient implementation of the
 * {@link IntVertexKeyMapping} interface.
 * <p>
 * This keymapping stores the identical vertex ids [0, {@code identityRange}) implicitly to save memory
 */
public final class EfficientMapper implements IntVertexKeyMapping {
  /**
   * Sentinel both maps return for absent entries; lookups read it as "not stored" and fall back to
   * the identity.
   */
  private final static int DEFAULT = -1;

  private final Int2IntOpenHashMap id2Key;
  private final Int2IntOpenHashMap key2Id;
  private final int identityRange;

  /**
   * Creates a new empty mapper, as memory efficient as possible while providing constant look up times
   *
   * @param identityRange the size of an unbounded identity range, i.e. for any k in [0, identityRange) k2i(k) == i2k(k) == k
   *                      (note that all vertices need to be in the identity range for this class to be efficient (NumKeys() small))
   * @param expectedKeys  how many keys (excluding identity keys) are expected to be added at most
   *                      (in case this is underestimated there will be rehashing but no problems)
   */
  public EfficientMapper(int identityRange, int expectedKeys) {
    this.key2Id = new Int2IntOpenHashMap(expectedKeys);
    this.key2Id.defaultReturnValue(DEFAULT);
    this.id2Key = new Int2IntOpenHashMap(expectedKeys);
    this.id2Key.defaultReturnValue(DEFAULT);
    this.identityRange = identityRange;
  }

  /**
   * The maps are used as given and their default return value is not set here, so they must
   * already return DEFAULT for missing entries.
   */
  private EfficientMapper(Int2IntOpenHashMap key2Id, Int2IntOpenHashMap id2Key, int identityRange) {
    this.key2Id = key2Id;
    this.id2Key = id2Key;
    this.identityRange = identityRange;
  }

  /**
   * Adds a mapping to the mapper
   *
   * @param key the key object
   * @param id  the corresponding vertex id
   * @throws IndexOutOfBoundsException if key is in [0, identityRange)
   */
  public void addMapping(int key, int id) {
    // Every key below identityRange is rejected, including negative keys whenever identityRange is
    // positive.
    if (key < this.identityRange) {
      throw new IndexOutOfBoundsException(
          "trying to add key " + key + " which is in the identity range specified for this instance");
    }

    //we never need to add identity mappings
    if (key != id) {
      this.key2Id.put(key, id);
      this.id2Key.put(id, key);
    }
  }

  /**
   * Returns the size of the mapper
   *
   * @return the size of the mapper in bytes (not counting the empty slots in the hash map)
   */
  @Override
  public long getSizeInBytes() {
    // Each entry holds an int key and an int value, hence the factor 2; with 4-byte ints, 3
    // mappings give (3 + 3) * 4 * 2 = 48.
    return (this.key2Id.size() + this.id2Key.size()) * UnsafeUtils.SIZE_OF_Int * 2L;
  }

  /**
   * Indicates if no mappings are stored explicitly
   *
   * @return true if the mapping is the identity mapping
   */
  public boolean isMonotonicIncreasing() {
    return this.id2Key.size() == 0 && this.key2Id.size() == 0;
  }

  @Override
  public int idToIntKey(int id) {
    if (id < this.identityRange) {
      return id;
    }

    // Ids at or above identityRange with no stored entry map to themselves; e.g. identityRange 10
    // and addMapping(15, 20) give idToIntKey(20) = 15 and idToIntKey(12) = 12.
    int key = this.id2Key.get(id);
    return key == DEFAULT ? id : key;
  }

  /**
   * Maps a key to a vertex id
   *
   * @param key the key
   * @return the id that corresponds to the key object
   */
  @Override
  public int keyToId(int key) {
    if (key < this.identityRange) {
      return key;
    }

    int id = this.key2Id.get(key);
    return id == DEFAULT ? key : id;
  }

  @Override
  public VertexKeyMapping copyRange(DataStructureFactory dataStructureFactory, int newSize) {
    throw new NotImplementedException("not implemented");
  }

  /**
   * Will always return {@code IdType.INTEGER} since the keys of the Int2IntOpenHashMap are always integers
   *
   * @return the type
   */
  @Override
  public IdType getType() {
    return IdType.INTEGER;
  }

  /**
   * Gets the number of keys in the key map
   *
   * @return number of keys mapped to vertices
   */
  @Override
  public int getKeyCountInt() {
    // Counts explicit mappings only; keys in the identity range are not included.
    return this.id2Key.size();
  }

  /**
   * Maps a vetex id to a key
   *
   * @param id the vertex id
   * @return the key of the vertex with the given id
   */
  @Override
  public Object idToKey(int id) {
    return idToIntKey(id);
  }

  /**
   * Adds a mapping to the mapper
   *
   * @param key object containing the key
   * @param id  the corresponding vertex id
   */
  @Override
  public void addMapping(Object key, int id) {
    // Unboxing cast: a non-Integer key throws ClassCastException, and null throws
    // NullPointerException.
    addMapping((int) key, id);
  }

  /**
   * Maps a key to a vertex id
   *
   * @param key object containing the key
   * @return the id that corresponds to the key object
   */
  @Override
  public int keyToIntId(Object key) {
    return keyToId((int) key);
  }

  @Override
  public VertexKeyMapping clone() {
    // Both maps are cloned, so mappings added to the copy do not reach this instance.
    EfficientMapper result = new EfficientMapper(key2Id.clone(), id2Key.clone(), identityRange);
    return result;
  }

}
