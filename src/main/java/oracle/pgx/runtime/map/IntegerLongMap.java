/*
 * Supplies shared int-to-long map behaviour on top of abstract primitive operations that
 * subclasses implement. The boxed overloads unwrap and delegate, so a null key or value throws
 * NullPointerException before subclass code runs. The merge methods fold another map's primitive
 * entries into this one while holding this map's monitor, not the other's.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongCollection;

import java.util.Map;
import java.util.Set;

public abstract class IntegerLongMap extends GmMap<Integer, Long> {

  private final int defaultKey;
  private final long defaultValue;


  protected IntegerLongMap(int defaultKey, long defaultValue) {
    this.defaultKey = defaultKey;
    this.defaultValue = defaultValue;
  }


  public abstract long put(int key, long value);

  public abstract long get(int key);

  public abstract long remove(int key);

  public abstract boolean hasKey(int key);

  public abstract int getMaxKeyPrim();

  public abstract int getMinKeyPrim();

  public abstract long getMaxValuePrim();

  public abstract long getMinValuePrim();

  public abstract IntSet keySet();

  public abstract LongCollection values();

  /**
   * Entries expose getIntKey and getLongValue, so the merges avoid boxing, and entrySet reuses
   * this view.
   */
  protected abstract Set<? extends Int2LongMap.Entry> entrySetPrim();

  public abstract IntegerLongMap clone();


  // Public interface
  public final Long put(Integer key, Long value) {
    return put(key.intValue(), value.longValue());
  }

  public final Long get(Integer key) {
    return get(key.intValue());
  }

  @Override
  public Long remove(Integer key) {
    return remove(key.intValue());
  }

  public final boolean hasKey(Integer key) {
    return hasKey(key.intValue());
  }

  /**
   * Compares the long stored at n with getMaxValuePrim using ==; for example, values {1:5, 2:8}
   * make hasMaxValue(2) true and hasMaxValue(1) false.
   */
  public final boolean hasMaxValue(int n) {
    return get(n) == getMaxValuePrim();
  }

  public final boolean hasMaxValue(Integer n) {
    return hasMaxValue(n.intValue());
  }

  public final boolean hasMinValue(int n) {
    return get(n) == getMinValuePrim();
  }

  public final boolean hasMinValue(Integer n) {
    return hasMinValue(n.intValue());
  }

  public final Integer getMaxKey() {
    return getMaxKeyPrim();
  }

  public final Integer getMinKey() {
    return getMinKeyPrim();
  }

  public final Long getMaxValue() {
    return getMaxValuePrim();
  }

  public final Long getMinValue() {
    return getMinValuePrim();
  }

  /**
   * Removes by the key getMinKeyPrim reports, so an empty map behaves as that subclass method
   * does.
   */
  public void removeMin() {
    remove(getMinKeyPrim());
  }

  public void removeMax() {
    remove(getMaxKeyPrim());
  }

  @SuppressWarnings("unchecked")
  @Override
  public final Set<Map.Entry<Integer, Long>> entrySet() {
    // The cast through a raw Set holds because fastutil's Int2LongMap.Entry extends
    // Map.Entry<Integer, Long>.
    Set set = entrySetPrim();
    return (Set<Map.Entry<Integer, Long>>)set;
  }

  /**
   * Shared keys get the sum, which wraps on long overflow: Long.MAX_VALUE plus 1 stores
   * Long.MIN_VALUE.
   */
  public final synchronized void mergeUsingSum(IntegerLongMap other) {
    for (Int2LongMap.Entry e : other.entrySetPrim()) {
      int k = e.getIntKey();
      long v = e.getLongValue();
      // Without this check, a key present only in other would be combined with whatever get
      // returns for a missing key instead of being copied as is.
      if (hasKey(k)) {
        v += get(k);
      }
      put(k, v);
    }
  }

  /**
   * Products wrap too: 4294967296 times 4294967296 stores 0.
   */
  public final synchronized void mergeUsingProduct(IntegerLongMap other) {
    for (Int2LongMap.Entry e : other.entrySetPrim()) {
      int k = e.getIntKey();
      long v = e.getLongValue();
      if (hasKey(k)) {
        v *= get(k);
      }
      put(k, v);
    }
  }

  public final synchronized void mergeUsingMax(IntegerLongMap other) {
    for (Int2LongMap.Entry e : other.entrySetPrim()) {
      int k = e.getIntKey();
      long v = e.getLongValue();
      if (hasKey(k)) {
        v = Math.max(v, get(k));
      }
      put(k, v);
    }
  }

  /**
   * Keeps the smaller value for shared keys; for example, this {2:9} merged with {2:4, 3:6}
   * becomes {2:4, 3:6}.
   */
  public final synchronized void mergeUsingMin(IntegerLongMap other) {
    for (Int2LongMap.Entry e : other.entrySetPrim()) {
      int k = e.getIntKey();
      long v = e.getLongValue();
      if (hasKey(k)) {
        v = Math.min(v, get(k));
      }
      put(k, v);
    }
  }

  // Protected accessors
  protected final int getDefaultKey() {
    return defaultKey;
  }

  protected final long getDefaultValue() {
    return defaultValue;
  }
}
