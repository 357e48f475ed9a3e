/*
 * Stores long-to-long entries in a fastutil open hash map and forwards the LongLongMap operations
 * to it. The default value is also set as the hash map's default return value, so get and remove
 * on missing keys produce it. Minimum and maximum queries scan all entries by value and return the
 * default key or value when nothing is stored. Copies and clones receive a separate hash table
 * filled from the source.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Iterator;
import java.util.Set;

/**
 * Map wrapping the fastutil Long2LongOpenHashMap.
 */
public final class SimpleLongLongMap extends LongLongMap {

  /**
   * Backing table; each constructor sets its default return value to the same default value passed
   * to the superclass.
   */
  private final Long2LongMap data;

  /**
   * <p>Constructor for SimpleLongLongMap.</p>
   *
   * @param defaultKey a long.
   * @param defaultValue a long.
   */
  public SimpleLongLongMap(long defaultKey, long defaultValue) {
    super(defaultKey, defaultValue);
    data = new Long2LongOpenHashMap();
    data.defaultReturnValue(defaultValue);
  }

  /**
   * <p>Copy Constructor for SimpleLongLongMap.</p>
   *
   * @param other a {@link SimpleLongLongMap} object.
   */
  public SimpleLongLongMap(SimpleLongLongMap other) {
    super(other.getDefaultKey(), other.getDefaultValue());
    data = new Long2LongOpenHashMap(other.data);
    // fastutil's copy does not carry the default return value over.
    data.defaultReturnValue(other.getDefaultValue());
  }

  /** {@inheritDoc} */
  @Override
  public long put(long key, long value) {
    // Answers the former value under the key, or the default value if the key is new.
    return data.put(key, value);
  }

  /** {@inheritDoc} */
  @Override
  public long get(long key) {
    return data.get(key);
  }

  /** {@inheritDoc} */
  @Override
  public long remove(long key) {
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
    // Needed before the scan, since its first iterator.next() throws on an empty map. Returns the
    // key belonging to the entry with the largest value.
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
  public long getMaxValuePrim() {
    if (empty()) {
      return getDefaultValue();
    }
    return getMaxEntry().getLongValue();
  }

  /** {@inheritDoc} */
  @Override
  public long getMinValuePrim() {
    if (empty()) {
      return getDefaultValue();
    }
    return getMinEntry().getLongValue();
  }

  /**
   * Visits every entry once. The strict comparison keeps the first of tied values in hash order,
   * e.g. values {3: 10, 5: 40, 7: 40} give whichever of 5 or 7 iterates first.
   */
  private Long2LongMap.Entry getMaxEntry() {
    Iterator<Long2LongMap.Entry> iterator = data.long2LongEntrySet().iterator();
    Long2LongMap.Entry max = iterator.next();
    while (iterator.hasNext()) {
      Long2LongMap.Entry next = iterator.next();
      if (max.getLongValue() < next.getLongValue()) {
        max = next;
      }
    }
    return max;
  }

  private Long2LongMap.Entry getMinEntry() {
    Iterator<Long2LongMap.Entry> iterator = data.long2LongEntrySet().iterator();
    Long2LongMap.Entry min = iterator.next();
    while (iterator.hasNext()) {
      Long2LongMap.Entry next = iterator.next();
      if (min.getLongValue() > next.getLongValue()) {
        min = next;
      }
    }
    return min;
  }

  /** {@inheritDoc} */
  @Override
  public LongSet keySet() {
    // A view over the table, so key removals through it remove entries from this map.
    return data.keySet();
  }

  /** {@inheritDoc} */
  @Override
  public LongCollection values() {
    return data.values();
  }

  /** {@inheritDoc} */
  @Override
  protected Set<? extends Long2LongMap.Entry> entrySetPrim() {
    return data.long2LongEntrySet();
  }

  /** {@inheritDoc} */
  @Override
  public int size() {
    return data.size();
  }

  /** {@inheritDoc} */
  @Override
  public long getSizeInBytes() {
    // Depends only on the entry count, e.g. 100 entries give 4800, ignoring table capacity.
    return 48L * data.size();
  }

  /** {@inheritDoc} */
  @Override
  public SimpleLongLongMap clone() {
    // The copy constructor gives the clone its own table, detached from this one.
    return new SimpleLongLongMap(this);
  }
}
