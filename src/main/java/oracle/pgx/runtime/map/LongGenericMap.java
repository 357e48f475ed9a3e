/*
 * Stores object values under primitive long keys in a fastutil open hash map, filling in a default
 * value on lookups. put and remove report the default when the key was absent, and get stores the
 * default for a missing key before returning it, so reading can grow the map. Max and min keys
 * come from a linear scan of the keys, falling back to the default key when empty() reports true.
 * clone copies the entries into a new map that holds the same value objects and default supplier.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class LongGenericMap<Value> extends PrimitiveGenericMap<Long, Value> {

  /**
   * keySet, values and entrySet return this map's live views, so changes made through them reach
   * the stored entries.
   */
  private final Long2ObjectMap<Value> data;


  public LongGenericMap(long defaultKey, Supplier<Value> defaultValueSupplier) {
    super(defaultKey, defaultValueSupplier);
    this.data = new Long2ObjectOpenHashMap<>();
  }

  public LongGenericMap(long defaultKey, Value defaultValue) {
    // The lambda hands back this one object on every call, so every default it supplies is the
    // same instance.
    this(defaultKey, () -> defaultValue);
  }


  /**
   * putAll copies references, so the clone and the source share value objects while keeping
   * separate key tables.
   */
  private LongGenericMap(LongGenericMap<Value> o) {
    this(o.getDefaultKey(), o.getDefaultValueSupplier());
    this.data.putAll(o.data);
  }

  public Value put(long key, Value value) {
    // Branching on hasKey makes an absent key report the default instead of the backing map's own
    // missing-key result; for example, put(7, a) on an empty map returns the default, and a later
    // put(7, b) returns a.
    if (hasKey(key)) {
      return data.put(key, value);
    } else {
      data.put(key, value);
      return getDefaultValue();
    }
  }

  public Value put(Long key, Value value) {
    return put(key.longValue(), value);
  }

  /**
   * On an empty map, get(3) leaves size() at 1 and hasKey(3) true.
   */
  public Value get(long key) {
    // insert default for key if not existing
    if (!hasKey(key)) {
      data.put(key, getDefaultValue());
    }
    return data.get(key);
  }

  public Value get(Long key) {
    return get(key.longValue());
  }

  public Value remove(long key) {
    // A missing key leaves the map unchanged and yields the default value.
    if (hasKey(key)) {
      return data.remove(key);
    } else {
      return getDefaultValue();
    }
  }

  public Value remove(Long key) {
    return remove(key.longValue());
  }

  public void clear() {
    data.clear();
  }

  public boolean hasKey(long key) {
    return data.containsKey(key);
  }

  public boolean hasKey(Long key) {
    return hasKey(key.longValue());
  }

  public Long getMaxKey() {
    // With no key to scan, the default key is returned.
    if (empty()) {
      return getDefaultKey();
    }
    LongIterator it = data.keySet().iterator();
    // Seeds the running maximum with the first key, so no sentinel is needed; for example, keys
    // {4, -2, 9} give 9.
    long max = it.nextLong();
    while (it.hasNext()) {
      long key = it.nextLong();
      if (max < key) {
        max = key;
      }
    }
    return max;
  }

  public Long getMinKey() {
    if (empty()) {
      return getDefaultKey();
    }
    LongIterator it = data.keySet().iterator();
    // Seeds the running minimum with the first key; for example, keys {4, -2, 9} give -2.
    long min = it.nextLong();
    while (it.hasNext()) {
      long key = it.nextLong();
      if (min > key) {
        min = key;
      }
    }
    return min;
  }

  public LongSet keySet() {
    return data.keySet();
  }

  public Collection<Value> values() {
    return data.values();
  }

  public Set<Map.Entry<Long, Value>> entrySet() {
    return data.entrySet();
  }

  public int size() {
    return data.size();
  }

  public long getSizeInBytes() {
    // fixed estimate of 48 bytes per entry; the referenced values are not counted
    return 48L * data.size();
  }

  public LongGenericMap<Value> clone() {
    return new LongGenericMap<Value>(this);
  }
}
