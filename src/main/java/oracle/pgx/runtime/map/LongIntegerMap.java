/*
 * Supplies shared long-to-int map behaviour on top of abstract primitive operations that
 * subclasses implement. The boxed overloads unwrap and delegate, so a null key or value throws
 * NullPointerException before subclass code runs. The merge methods fold another map's primitive
 * entries into this one while holding only this map's monitor, with int arithmetic that wraps on
 * overflow.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.Set;

public abstract class LongIntegerMap extends GmMap<Long, Integer> {

  private final long defaultKey;
  private final int defaultValue;


  protected LongIntegerMap(long defaultKey, int defaultValue) {
    this.defaultKey = defaultKey;
    this.defaultValue = defaultValue;
  }


  public abstract int put(long key, int value);

  public abstract int get(long key);

  public abstract int remove(long key);

  public abstract boolean hasKey(long key);

  public abstract long getMaxKeyPrim();

  public abstract long getMinKeyPrim();

  public abstract int getMaxValuePrim();

  public abstract int getMinValuePrim();

  public abstract LongSet keySet();

  public abstract IntCollection values();

  /**
   * Entries expose getLongKey and getIntValue, which the merges read without boxing, and entrySet
   * reuses this view.
   */
  protected abstract Set<? extends Long2IntMap.Entry> entrySetPrim();

  public abstract LongIntegerMap clone();


  // Public interface
  public final Integer put(Long key, Integer value) {
    return put(key.longValue(), value.intValue());
  }

  public final Integer get(Long key) {
    return get(key.longValue());
  }

  @Override
  public Integer remove(Long key) {
    return remove(key.longValue());
  }

  public final boolean hasKey(Long key) {
    return hasKey(key.longValue());
  }

  /**
   * True when the int at n equals getMaxValuePrim; for example, values {10:3, 11:7} make
   * hasMaxValue(11) true and hasMaxValue(10) false.
   */
  public final boolean hasMaxValue(long n) {
    return get(n) == getMaxValuePrim();
  }

  public final boolean hasMaxValue(Long n) {
    return hasMaxValue(n.longValue());
  }

  public final boolean hasMinValue(long n) {
    return get(n) == getMinValuePrim();
  }

  public final boolean hasMinValue(Long n) {
    return hasMinValue(n.longValue());
  }

  public final Long getMaxKey() {
    return getMaxKeyPrim();
  }

  public final Long getMinKey() {
    return getMinKeyPrim();
  }

  public final Integer getMaxValue() {
    return getMaxValuePrim();
  }

  public final Integer getMinValue() {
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
  public final Set<Map.Entry<Long, Integer>> entrySet() {
    // The raw-Set cast holds because fastutil's Long2IntMap.Entry extends Map.Entry<Long,
    // Integer>.
    Set set = entrySetPrim();
    return (Set<Map.Entry<Long, Integer>>)set;
  }

  /**
   * Shared keys get the sum, kept as int even though keys are long: Integer.MAX_VALUE plus 1
   * stores Integer.MIN_VALUE.
   */
  public final synchronized void mergeUsingSum(LongIntegerMap other) {
    for (Long2IntMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      int v = e.getIntValue();
      // Checking hasKey first copies keys found only in other unchanged, instead of combining them
      // with get's result for a missing key.
      if (hasKey(k)) {
        v += get(k);
      }
      put(k, v);
    }
  }

  /**
   * Products wrap as int: 65536 times 65536 stores 0.
   */
  public final synchronized void mergeUsingProduct(LongIntegerMap other) {
    for (Long2IntMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      int v = e.getIntValue();
      if (hasKey(k)) {
        v *= get(k);
      }
      put(k, v);
    }
  }

  public final synchronized void mergeUsingMax(LongIntegerMap other) {
    for (Long2IntMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      int v = e.getIntValue();
      if (hasKey(k)) {
        v = Math.max(v, get(k));
      }
      put(k, v);
    }
  }

  /**
   * Keeps the smaller value for shared keys; for example, this {1:8} merged with {1:2, 4:5}
   * becomes {1:2, 4:5}.
   */
  public final synchronized void mergeUsingMin(LongIntegerMap other) {
    for (Long2IntMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      int v = e.getIntValue();
      if (hasKey(k)) {
        v = Math.min(v, get(k));
      }
      put(k, v);
    }
  }

  // Protected accessors
  protected final long getDefaultKey() {
    return defaultKey;
  }

  protected final int getDefaultValue() {
    return defaultValue;
  }
}
