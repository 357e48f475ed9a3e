/*
 * Grows an int-key mapping one key at a time: a hash map records each key's id and an append-only
 * segment list records the key of each id, so ids come out dense in insertion order. addKey relies
 * on the map answering -1 for absent keys. IntKeyMapping later copies the list into an array and
 * takes the map, which closes this builder.
 */
package oracle.pgx.runtime.keymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.maps.Int2LongHugeHashMap;

public final class IntKeyMappingBuilder implements KeyMappingBuilder {

  private Int2LongHugeHashMap intKeyToId;
  private final BigIntSegmentList idToIntKey;


  protected IntKeyMappingBuilder(DataStructureFactory arrayFactory, long size) {
    this.intKeyToId = new Int2LongHugeHashMap(arrayFactory, size);
    this.intKeyToId.defaultReturnValue(-1);

    this.idToIntKey = new BigIntSegmentList(arrayFactory);
    this.idToIntKey.reserve(size);
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(intKeyToId, idToIntKey);
  }

  @Override
  public IdType getType() {
    return IdType.INTEGER;
  }

  @Override
  public long getKeyCount() {
    return intKeyToId.size();
  }

  /**
   * Appends to the id list only, leaving the map and getSize unchanged; pair it with putKeyToId to
   * keep both sides aligned.
   */
  @Override
  public void add(Object index) {
    idToIntKey.add((Integer) index);
  }

  public long keyToId(int key) {
    return intKeyToId.get(key);
  }

  public long keyToId(Integer key) {
    return keyToId(key.intValue());
  }

  @Override
  public long keyToId(Object key) {
    return keyToId((Integer) key);
  }

  @Override
  public void putKeyToId(Object key, long id) {
    putKeyToId(((Integer) key).intValue(), id);
  }

  public void putKeyToId(int key, long id) {
    intKeyToId.put(key, id);
  }

  @Override
  public long getSize() {
    return intKeyToId.size();
  }

  @Override
  public long addKey(Object key) {
    return addKey((Integer) key);
  }

  public long addKey(Integer key) {
    return addKey(key.intValue());
  }

  /**
   * Returns the existing id of a known key and assigns a new one otherwise.
   */
  public long addKey(int key) {
    long id = intKeyToId.get(key);
    if (id == -1) {
      return addKeyWithoutCheck(key);
    } else {
      return id;
    }
  }

  /**
   * The key must be new: its id is the map size before insertion, e.g. after keys 7 and 3 got ids
   * 0 and 1, key 9 gets id 2; a repeated key would not grow the map, so the next id would be given
   * out twice.
   */
  public long addKeyWithoutCheck(int key) {
    long id = getSize();
    intKeyToId.put(key, id);
    idToIntKey.add(key);
    return id;
  }

  @Override
  public long addKeyWithoutCheck(Object key) {
    return addKeyWithoutCheck(((Integer) key).intValue());
  }

  public IntArray createIdToKeyArray(final DataStructureFactory dataStructureFactory) {
    // NO_INIT is enough because the parallel loop writes every slot from 0 to the list size.
    final IntArray idToKeyArray = dataStructureFactory.allocateIntArray(idToIntKey.size(), Initialize.NO_INIT);

    Parallel.foreach(new ThreadPool.ForEachLong(idToIntKey.size()) {

      @Override
      public void doSegment(long from, long to) throws InterruptedException {
        for (long i = from; i < to; i++) {
          idToKeyArray.set(i, idToIntKey.get(i));
        }
      }
    });

    return idToKeyArray;
  }

  public int idToKey(long id) {
    return idToIntKey.get(id);
  }

  public Int2LongHugeHashMap takeIntKeyToId() {
    // Maps with fewer than DEFAULT_INIT_SIZE (1048576) keys are trimmed; the field is nulled
    // before close so only the list is released, not the returned map, and the builder cannot be
    // used afterwards.
    if (getSize() < KeyMappingBuilder.DEFAULT_INIT_SIZE) {
      intKeyToId.trim();
    }
    final Int2LongHugeHashMap keyMap = intKeyToId;
    intKeyToId = null;
    close();
    return keyMap;
  }

  /**
   * Clears only the id list; the keys stay in the map.
   */
  @Override
  public void clear() {
    this.idToIntKey.clear();
  }

  @Override
  public String toString() {
    return intKeyToId.toString();
  }
}
