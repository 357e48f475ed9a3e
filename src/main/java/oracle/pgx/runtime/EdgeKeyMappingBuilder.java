/*
 * Assigns dense edge ids to long edge keys in the order the keys are first added, and keeps both
 * directions of the mapping. Ids live in a segment list indexed by id, and keys live in a hash map
 * from key to id. Each new key gets the current list size as its id and is written to both
 * structures together, so the two stay consistent. swap and clear also update both, and
 * toLongArray copies the id-to-key list into a flat array.
 */
package oracle.pgx.runtime;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigSegmentListUtils;
import oracle.pgx.runtime.util.collections.maps.Long2LongHugeHashMap;

/**
 * @see EdgeKeyMapping
 */
public final class EdgeKeyMappingBuilder implements MemoryResource {

  // used to maintain the relation edgeId -> edgeKey
  private final BigLongSegmentList edgeList;

  // used to maintain the relation edgeKey -> edgeId
  private final Long2LongHugeHashMap longKeyToId;

  /**
   * Used only by toLongArray, to allocate the output array.
   */
  private final DataStructureFactory dataStructureFactory;

  /**
   * The size argument goes only to the key map; the id list always starts empty.
   */
  public EdgeKeyMappingBuilder(DataStructureFactory dataStructureFactory, long size) {
    this.edgeList = new BigLongSegmentList(dataStructureFactory);
    this.longKeyToId = new Long2LongHugeHashMap(dataStructureFactory, size);
    this.dataStructureFactory = dataStructureFactory;
  }

  /**
   * Counts map entries, while getSize counts list entries; every add, swap and clear touches both,
   * so the two counts stay equal.
   */
  public long getKeyCount() {
    return longKeyToId.getSize();
  }

  public long keyToId(long key) {
    return longKeyToId.get(key);
  }

  public long keyToId(Long key) {
    return keyToId(key.longValue());
  }

  /**
   * Any Number is accepted and narrowed with longValue, so 3.7 looks up key 3. A null key fails
   * with NullPointerException at key.getClass().
   */
  public long keyToId(Object key) {
    if (!(key instanceof Number)) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_EDGE_KEY_TYPE", key.getClass()));
    }
    return keyToId(((Number) key).longValue());
  }

  public long getSize() {
    return edgeList.size();
  }

  /**
   * @param key the edge key to add
   * @return the id of the key, either the existing one or the newly assigned one
   */
  public long addEdgeKey(long key) {
    // The map's -1 result is treated as "key absent". Adding keys 10, 20, 10 yields ids 0, 1, 0.
    long id = longKeyToId.get(key);
    return id == -1L ? addEdgeKeyWithoutCheck(key) : id;
  }

  public long addEdgeKey(Long key) {
    return addEdgeKey(key.longValue());
  }

  public long addEdgeKey(Object key) {
    if (!(key instanceof Number)) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_EDGE_KEY_TYPE", key.getClass()));
    }
    return addEdgeKey(((Number) key).longValue());
  }

  private long addEdgeKeyWithoutCheck(long key) {
    // The id is read before the list grows, so ids run 0..n-1 with no gaps; list position id then
    // holds the key.
    long id = getSize();
    longKeyToId.put(key, id);
    edgeList.add(key);
    return id;
  }

  /**
   * Swap the identifiers of two edges.
   * @param edgeIdA edge identifier of a
   * @param edgeIdB edge identifier of b
   */
  public void swap(long edgeIdA, long edgeIdB) {
    // With keys [10, 20] at ids 0 and 1, swap(0, 1) maps 10 to 1 and 20 to 0, and the list becomes
    // [20, 10].
    long keyA = edgeList.get(edgeIdA);
    long keyB = edgeList.get(edgeIdB);

    // tmp holds A's id because the next put overwrites it.
    long tmp = longKeyToId.get(keyA);
    longKeyToId.put(keyA, longKeyToId.get(keyB));
    longKeyToId.put(keyB, tmp);

    edgeList.set(edgeIdA, keyB);
    edgeList.set(edgeIdB, keyA);
  }

  public void clear() {
    edgeList.clear();
    longKeyToId.clear();
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(edgeList, longKeyToId);
  }

  public LongArray toLongArray() {
    // The array is sized to the list, and entries are copied in id order, so index i holds the key
    // of edge i.
    LongArray array = dataStructureFactory.allocateLongArray(getSize());
    BigSegmentListUtils.copyInArray(edgeList, 0, array, 0, array.length());
    return array;
  }

  @Override
  public String toString() {
    return longKeyToId.toString();
  }
}
