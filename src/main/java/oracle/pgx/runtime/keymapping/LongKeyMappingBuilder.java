/*
 * Builds a two-way mapping between long keys and dense long ids. A huge hash map sends each key to
 * its id, and a segment list holds the keys in id order, so position i holds the key of id i. New
 * ids come from the current map size, so addKey hands out 0, 1, 2 and so on. When loading is done,
 * createIdToKeyArray copies the list into a flat array and takeLongKeyToId hands over the map;
 * after that the builder must only be closed.
 */
package oracle.pgx.runtime.keymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.util.collections.maps.Long2LongHugeHashMap;

public final class LongKeyMappingBuilder implements KeyMappingBuilder {

  /*
   * Null after takeLongKeyToId has been called
   */
  private Long2LongHugeHashMap longKeyToId;

  private final BigLongSegmentList idToLongKey;

  public LongKeyMappingBuilder(DataStructureFactory arrayFactory, long size) {
    longKeyToId = new Long2LongHugeHashMap(arrayFactory, size);
    // Absent keys read as -1. Valid ids start at 0, so addKey uses this value to tell a new key
    // from a known one.
    longKeyToId.defaultReturnValue(-1L);

    idToLongKey = new BigLongSegmentList(arrayFactory);
    idToLongKey.reserve(size);
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(new MemoryResource[] {longKeyToId, idToLongKey});
  }

  @Override
  public IdType getType() {
    return IdType.LONG;
  }

  @Override
  public long getKeyCount() {
    return longKeyToId.size();
  }

  @Override
  public void add(Object key) {
    add(((Number) key).longValue());
  }

  public void add(long key) {
    idToLongKey.add(key);
  }

  public long keyToId(long key) {
    return longKeyToId.get(key);
  }

  @Override
  public long keyToId(Object key) {
    return keyToId(((Long) key).longValue());
  }

  @Override
  public void putKeyToId(Object key, long id) {
    putKeyToId(((Long) key).longValue(), id);
  }

  public void putKeyToId(long key, long id) {
    longKeyToId.put(key, id);
  }

  @Override
  public long getSize() {
    return longKeyToId.size();
  }

  public long addKey(long key) {
    // For example, if keys 10, 20 and 30 hold ids 0 to 2, addKey(20) returns 1, while addKey(40)
    // gets -1 here and takes id 3.
    long id = longKeyToId.get(key);
    if (id == -1L) {
      return addKeyWithoutCheck(key);
    }
    return id;
  }

  @Override
  public long addKey(Object key) {
    return addKey(((Number) key).longValue());
  }

  /**
   * Skips the lookup, so the caller must know the key is absent. The id is the map size before the
   * insert, and the key is appended at the same index of the list.
   */
  public long addKeyWithoutCheck(long key) {
    long id = getSize();
    longKeyToId.put(key, id);
    idToLongKey.add(key);
    return id;
  }

  @Override
  public long addKeyWithoutCheck(Object key) {
    return addKeyWithoutCheck(((Number) key).longValue());
  }

  public LongArray createIdToKeyArray(DataStructureFactory dataStructureFactory) {
    LongArray idToKeyArray =
        dataStructureFactory.allocateLongArray(idToLongKey.size(), Initialize.NO_INIT);
    // Each parallel segment copies its own range [from, to), so every slot of the NO_INIT array is
    // written exactly once.
    Parallel.foreach(new ThreadPool.ForEachLong(idToLongKey.size()) {
      @Override
      public void doSegment(long from, long to) throws InterruptedException {
        for (long i = from; i < to; i++) {
          idToKeyArray.set(i, idToLongKey.get(i));
        }
      }
    });

    return idToKeyArray;
  }

  public long idToKey(int id) {
    return idToLongKey.get(id);
  }

  public Long2LongHugeHashMap takeLongKeyToId() {
    // only smaller maps are trimmed
    if (getSize() < 1048576L) {
      longKeyToId.trim();
    }
    Long2LongHugeHashMap keyMap = this.longKeyToId;
    // The map now belongs to the caller; close() below releases the list.
    this.longKeyToId = null; // mark builder object as invalid
    close();
    return keyMap;
  }

  @Override
  public void clear() {
    // Empties only the id-to-key list; the key-to-id map keeps its entries.
    idToLongKey.clear();
  }

  @Override
  public String toString() {
    return longKeyToId.toString();
  }
}
