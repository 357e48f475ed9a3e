/*
 * Sits in front of a shared IndexedStringPool and remembers, in its own map, the ids of the
 * strings put through it. put answers repeats from that map; otherwise it delegates to the shared
 * pool and records the returned id, so the local map holds just the strings this instance has put.
 * Lookups, size, contents and policy all come from the shared pool.
 */
package oracle.pgx.runtime.string;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.List;

import oracle.pgx.runtime.util.UnsafeUtils;

public final class LocalIndexedStringPool implements IndexedStringPool {

  private final IndexedStringPool sharedPool;
  /**
   * Caches the ids the shared pool assigned to strings put through this pool.
   */
  private final Object2IntMap<String> stringToIdMapping;

  public LocalIndexedStringPool(IndexedStringPool sharedPool) {
    this(sharedPool, new Object2IntOpenHashMap());
  }

  private LocalIndexedStringPool(IndexedStringPool sharedPool, Object2IntMap<String> stringToIdMapping) {
    this.sharedPool = sharedPool;
    this.stringToIdMapping = stringToIdMapping;
  }

  @Override
  public int put(String string) {
    if (stringToIdMapping.containsKey(string)) {
      return stringToIdMapping.getInt(string);
    }
    int id = sharedPool.put(string);
    stringToIdMapping.put(string, id);
    return id;
  }

  @Override
  public String get(int stringId) {
    return sharedPool.get(stringId);
  }

  @Override
  public boolean contains(String string) {
    // Asks the shared pool, so this is true for strings that were never put through this instance.
    return sharedPool.contains(string);
  }

  @Override
  public int size() {
    return sharedPool.size();
  }

  @Override
  public IndexedStringPool clone() {
    // Both the shared pool and the local map are copied, so the clone does not see strings added
    // to the original shared pool afterwards.
    return new LocalIndexedStringPool(sharedPool.clone(), new Object2IntOpenHashMap(stringToIdMapping));
  }

  @Override
  public StringPoolPolicy getPoolingPolicy() {
    return sharedPool.getPoolingPolicy();
  }

  @Override
  public List<String> getStrings() {
    return sharedPool.getStrings();
  }

  public IndexedStringPool getSharedPool() {
    return sharedPool;
  }

  public Object2IntMap<String> getLocalMapping() {
    return stringToIdMapping;
  }

  /**
   * Counts only strings put through this instance, whereas size counts the whole shared pool.
   */
  public int getLocalSize() {
    return stringToIdMapping.size();
  }

  @Override
  public long getSizeInBytes() {
    return sharedPool.getSizeInBytes() + stringToIdMapping.size() * UnsafeUtils.SIZE_OF_Int;
  }
}
