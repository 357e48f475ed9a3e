/*
 * Stores object values under int keys in a fastutil open hash map and fills gaps from the default
 * supplier. get on a missing key inserts a default and returns it; put and remove on a missing key
 * return a fresh default without storing it. Min and max key queries scan every key and fall back
 * to the default key when the map is empty.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class IntegerGenericMap<Value> extends PrimitiveGenericMap<Integer, Value> {

  private final Int2ObjectMap<Value> data = new Int2ObjectOpenHashMap<>();

  public IntegerGenericMap(int defaultKey, Supplier<Value> defaultValueSupplier) {
    super(defaultKey, defaultValueSupplier);
  }

  public IntegerGenericMap(int defaultKey, Value defaultValue) {
    this(defaultKey, () -> defaultValue);
  }

  private IntegerGenericMap(IntegerGenericMap<Value> o) {
    // The copy keeps o's supplier, so every absent key still gets its own default object.
    this(o.getDefaultKey(), o.getDefaultValueSupplier());
    data.putAll(o.data);
  }

  /**
   * Returns the previous value when the key existed, otherwise a default that is not stored.
   */
  public Value put(int key, Value value) {
    if (hasKey(key)) {
      return data.put(key, value);
    }
    data.put(key, value);
    return getDefaultValue();
  }

  @Override
  public Value put(Integer key, Value value) {
    return put(key.intValue(), value);
  }

  public Value get(int key) {
    // Storing the default makes reads show up in size and hasKey: after get(5) on an empty map,
    // size is 1 and hasKey(5) is true.
    if (!hasKey(key)) {
      data.put(key, getDefaultValue());
    }
    return data.get(key);
  }

  @Override
  public Value get(Integer key) {
    return get(key.intValue());
  }

  public Value remove(int key) {
    if (hasKey(key)) {
      return data.remove(key);
    }
    return getDefaultValue();
  }

  @Override
  public Value remove(Integer key) {
    return remove(key.intValue());
  }

  @Override
  public void clear() {
    data.clear();
  }

  public boolean hasKey(int key) {
    return data.containsKey(key);
  }

  @Override
  public boolean hasKey(Integer key) {
    return hasKey(key.intValue());
  }

  @Override
  public Integer getMaxKey() {
    if (empty()) {
      return getDefaultKey();
    }
    // Linear scan over the keys. For example, keys {3, -2, 9} give 9 here and -2 from getMinKey.
    IntIterator keyIterator = data.keySet().iterator();
    int maxKey = keyIterator.nextInt();
    while (keyIterator.hasNext()) {
      int nextKey = keyIterator.nextInt();
      if (maxKey < nextKey) {
        maxKey = nextKey;
      }
    }
    return maxKey;
  }

  @Override
  public Integer getMinKey() {
    if (empty()) {
      return getDefaultKey();
    }
    IntIterator keyIterator = data.keySet().iterator();
    int minKey = keyIterator.nextInt();
    while (keyIterator.hasNext()) {
      int nextKey = keyIterator.nextInt();
      if (minKey > nextKey) {
        minKey = nextKey;
      }
    }
    return minKey;
  }

  public IntSet keySet() {
    return data.keySet();
  }

  @Override
  public Collection<Value> values() {
    return data.values();
  }

  @Override
  public Set<Map.Entry<Integer, Value>> entrySet() {
    return data.entrySet();
  }

  @Override
  public int size() {
    return data.size();
  }

  @Override
  public long getSizeInBytes() {
    // Estimates a fixed 48 bytes per entry, whatever the size of the value objects.
    return 48L * data.size();
  }

  @Override
  public IntegerGenericMap<Value> clone() {
    // The copy gets its own hash map, but putAll copies references, so both maps share the value
    // objects.
    return new IntegerGenericMap<Value>(this);
  }
}
