/*
 * Stores long-to-float entries in a fastutil open hash map and forwards the LongFloatMap
 * operations to it. The default value given at construction is also installed as the hash map's
 * default return value, so lookups and removals of absent keys yield it. The min and max queries
 * scan all entries by value and fall back to the default key or value on an empty map. Copies and
 * clones get their own hash table filled from the source.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Iterator;
import java.util.Set;

/**
 * Map wrapping the fastutil Long2FloatOpenHashMap.
 */
public final class SimpleLongFloatMap extends LongFloatMap {

  /**
   * Backing table; both constructors set its default return value to the default value handed to
   * the superclass.
   */
  private final Long2FloatMap data;

  /**
   * <p>Constructor for SimpleLongFloatMap.</p>
   *
   * @param defaultKey a long.
   * @param defaultValue a float.
   */
  public SimpleLongFloatMap(long defaultKey, float defaultValue) {
    super(defaultKey, defaultValue);
    data = new Long2FloatOpenHashMap();
    data.defaultReturnValue(defaultValue);
  }

  /**
   * <p>Copy Constructor for SimpleLongFloatMap.</p>
   *
   * @param other a {@link SimpleLongFloatMap} object.
   */
  public SimpleLongFloatMap(SimpleLongFloatMap other) {
    super(other.getDefaultKey(), other.getDefaultValue());
    data = new Long2FloatOpenHashMap(other.data);
    // fastutil's copy does not carry the default return value over.
    data.defaultReturnValue(other.getDefaultValue());
  }

  /** {@inheritDoc} */
  @Override
  public float put(long key, float value) {
    // Returns the previous value for the key, or the default value if the key was absent.
    return data.put(key, value);
  }

  /** {@inheritDoc} */
  @Override
  public float get(long key) {
    return data.get(key);
  }

  /** {@inheritDoc} */
  @Override
  public float remove(long key) {
    return data.remove(key);
  }

  /** {@inheritDoc} */
  @Override
  public void clear() {
    data.clear();
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasKey(long key) {
    return data.containsKey(key);
  }

  /** {@inheritDoc} */
  @Override
  public long getMaxKeyPrim() {
    // The scan calls iterator.next() before hasNext() and would throw on an empty map, so this
    // guard must come first. The key returned is the one on the entry holding the largest value.
    if (empty()) {
      return getDefaultKey();
    }
    return getMaxEntry().getLongKey();
  }

  /** {@inheritDoc} */
  @Override
  public long getMinKeyPrim() {
    if (empty()) {
      return getDefaultKey();
    }
    return getMinEntry().getLongKey();
  }

  /** {@inheritDoc} */
  @Override
  public float getMaxValuePrim() {
    if (empty()) {
      return getDefaultValue();
    }
    return getMaxEntry().getFloatValue();
  }

  /** {@inheritDoc} */
  @Override
  public float getMinValuePrim() {
    if (empty()) {
      return getDefaultValue();
    }
    return getMinEntry().getFloatValue();
  }

  /**
   * Linear pass over every entry. The strict comparison keeps the first of equal values in hash
   * iteration order, e.g. values {4: 2.0, 8: 5.0, 9: 5.0} yield whichever of 8 or 9 the iteration
   * reaches first.
   */
  private Long2FloatMap.Entry getMaxEntry() {
    Iterator<Long2FloatMap.Entry> iterator = data.long2FloatEntrySet().iterator();
    Long2FloatMap.Entry max = iterator.next();
    while (iterator.hasNext()) {
      Long2FloatMap.Entry next = iterator.next();
      if (max.getFloatValue() < next.getFloatValue()) {
        max = next;
      }
    }
    return max;
  }

  private Long2FloatMap.Entry getMinEntry() {
    Iterator<Long2FloatMap.Entry> iterator = data.long2FloatEntrySet().iterator();
    Long2FloatMap.Entry min = iterator.next();
    while (iterator.hasNext()) {
      Long2FloatMap.Entry next = iterator.next();
      if (min.getFloatValue() > next.getFloatValue()) {
        min = next;
      }
    }
    return min;
  }

  /** {@inheritDoc} */
  @Override
  public LongSet keySet() {
    // fastutil returns a view backed by the table, so removals through it change this map.
    return data.keySet();
  }

  /** {@inheritDoc} */
  @Override
  public FloatCollection values() {
    return data.values();
  }

  /** {@inheritDoc} */
  @Override
  protected Set<? extends Long2FloatMap.Entry> entrySetPrim() {
    return data.long2FloatEntrySet();
  }

  /** {@inheritDoc} */
  @Override
  public int size() {
    return data.size();
  }

  /** {@inheritDoc} */
  @Override
  public long getSizeInBytes() {
    // Flat estimate from the entry count alone, e.g. 10 entries give 480, whatever the table's
    // capacity.
    return 48L * data.size();
  }

  /** {@inheritDoc} */
  @Override
  public SimpleLongFloatMap clone() {
    // Goes through the copy constructor, so the clone's table is independent of this one.
    return new SimpleLongFloatMap(this);
  }
}
