/*
 * Stores long-to-int entries in a fastutil open hash map and forwards the LongIntegerMap
 * operations to it. The default value given at construction doubles as the hash map's default
 * return value, so get and remove on absent keys return it. Min and max queries walk every entry
 * comparing values, returning the default key or value when the map is empty. Copies and clones
 * build a fresh hash table from the source's entries.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Iterator;
import java.util.Set;

/**
 * Map wrapping the fastutil Long2IntOpenHashMap.
 */
public final class SimpleLongIntegerMap extends LongIntegerMap {

  /**
   * Backing table; both constructors make its default return value equal to the superclass default
   * value.
   */
  private final Long2IntMap data;

  /**
   * <p>Constructor for SimpleLongIntegerMap.</p>
   *
   * @param defaultKey a long.
   * @param defaultValue a int.
   */
  public SimpleLongIntegerMap(long defaultKey, int defaultValue) {
    super(defaultKey, defaultValue);
    data = new Long2IntOpenHashMap();
    data.defaultReturnValue(defaultValue);
  }

  /**
   * <p>Copy Constructor for SimpleLongIntegerMap.</p>
   *
   * @param other a {@link SimpleLongIntegerMap} object.
   */
  public SimpleLongIntegerMap(SimpleLongIntegerMap other) {
    super(other.getDefaultKey(), other.getDefaultValue());
    data = new Long2IntOpenHashMap(other.data);
    // fastutil's copy does not carry the default return value over.
    data.defaultReturnValue(other.getDefaultValue());
  }

  /** {@inheritDoc} */
  @Override
  public int put(long key, int value) {
    // Yields the value previously stored under the key, or the default value when there was none.
    return data.put(key, value);
  }

  /** {@inheritDoc} */
  @Override
  public int get(long key) {
    return data.get(key);
  }

  /** {@inheritDoc} */
  @Override
  public int remove(long key) {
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
    // Must precede the scan, whose first iterator.next() throws on an empty map. The result is the
    // key of the entry with the largest value.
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
  public int getMaxValuePrim() {
    if (empty()) {
      return getDefaultValue();
    }
    return getMaxEntry().getIntValue();
  }

  /** {@inheritDoc} */
  @Override
  public int getMinValuePrim() {
    if (empty()) {
      return getDefaultValue();
    }
    return getMinEntry().getIntValue();
  }

  /**
   * Single pass over all entries. Because the comparison is strict, ties keep the earliest entry
   * in hash order, e.g. values {1: 3, 6: 7, 2: 7} return whichever of 6 or 2 comes first.
   */
  private Long2IntMap.Entry getMaxEntry() {
    Iterator<Long2IntMap.Entry> iterator = data.long2IntEntrySet().iterator();
    Long2IntMap.Entry max = iterator.next();
    while (iterator.hasNext()) {
      Long2IntMap.Entry next = iterator.next();
      if (max.getIntValue() < next.getIntValue()) {
        max = next;
      }
    }
    return max;
  }

  private Long2IntMap.Entry getMinEntry() {
    Iterator<Long2IntMap.Entry> iterator = data.long2IntEntrySet().iterator();
    Long2IntMap.Entry min = iterator.next();
    while (iterator.hasNext()) {
      Long2IntMap.Entry next = iterator.next();
      if (min.getIntValue() > next.getIntValue()) {
        min = next;
      }
    }
    return min;
  }

  /** {@inheritDoc} */
  @Override
  public LongSet keySet() {
    // View backed by the table, not a snapshot; removing keys through it removes entries here.
    return data.keySet();
  }

  /** {@inheritDoc} */
  @Override
  public IntCollection values() {
    return data.values();
  }

  /** {@inheritDoc} */
  @Override
  protected Set<? extends Long2IntMap.Entry> entrySetPrim() {
    return data.long2IntEntrySet();
  }

  /** {@inheritDoc} */
  @Override
  public int size() {
    return data.size();
  }

  /** {@inheritDoc} */
  @Override
  public long getSizeInBytes() {
    // Estimate scales with the entry count only, e.g. 5 entries give 240, regardless of table
    // capacity.
    return 48L * data.size();
  }

  /** {@inheritDoc} */
  @Override
  public SimpleLongIntegerMap clone() {
    // Built via the copy constructor, so later changes to either map do not reach the other.
    return new SimpleLongIntegerMap(this);
  }
}
