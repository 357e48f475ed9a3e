/*
 * Supplies shared long-to-double map behaviour on top of abstract primitive operations that
 * subclasses implement. The boxed overloads unwrap and delegate, so a null argument throws
 * NullPointerException before subclass code runs. The merge methods fold another map's primitive
 * entries into this one under this map's monitor only, using IEEE double arithmetic rather than
 * integer wrap-around.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.doubles.DoubleCollection;
import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.Set;

public abstract class LongDoubleMap extends GmMap<Long, Double> {

  private final long defaultKey;
  private final double defaultValue;


  protected LongDoubleMap(long defaultKey, double defaultValue) {
    this.defaultKey = defaultKey;
    this.defaultValue = defaultValue;
  }


  public abstract double put(long key, double value);

  public abstract double get(long key);

  public abstract double remove(long key);

  public abstract boolean hasKey(long key);

  public abstract long getMaxKeyPrim();

  public abstract long getMinKeyPrim();

  public abstract double getMaxValuePrim();

  public abstract double getMinValuePrim();

  public abstract LongSet keySet();

  public abstract DoubleCollection values();

  /**
   * Entries expose getLongKey and getDoubleValue, which the merges read without boxing, and
   * entrySet reuses this view.
   */
  protected abstract Set<? extends Long2DoubleMap.Entry> entrySetPrim();

  public abstract LongDoubleMap clone();


  // Public interface
  public final Double put(Long key, Double value) {
    return put(key.longValue(), value.doubleValue());
  }

  public final Double get(Long key) {
    return get(key.longValue());
  }

  @Override
  public Double remove(Long key) {
    return remove(key.longValue());
  }

  public final boolean hasKey(Long key) {
    return hasKey(key.longValue());
  }

  /**
   * Uses == on doubles, so a NaN value never counts as the maximum, even when getMaxValuePrim also
   * returns NaN.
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

  public final Double getMaxValue() {
    return getMaxValuePrim();
  }

  public final Double getMinValue() {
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
  public final Set<Map.Entry<Long, Double>> entrySet() {
    // The raw-Set cast holds because fastutil's Long2DoubleMap.Entry extends Map.Entry<Long,
    // Double>.
    Set set = entrySetPrim();
    return (Set<Map.Entry<Long, Double>>)set;
  }

  /**
   * Shared keys get the sum; overflow yields Infinity instead of wrapping, as in Double.MAX_VALUE
   * plus Double.MAX_VALUE.
   */
  public final synchronized void mergeUsingSum(LongDoubleMap other) {
    for (Long2DoubleMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      double v = e.getDoubleValue();
      // Checking hasKey first copies keys found only in other unchanged, rather than combining
      // them with get's result for a missing key.
      if (hasKey(k)) {
        v += get(k);
      }
      put(k, v);
    }
  }

  /**
   * Shared keys get the product: 1e200 times 1e200 stores Infinity.
   */
  public final synchronized void mergeUsingProduct(LongDoubleMap other) {
    for (Long2DoubleMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      double v = e.getDoubleValue();
      if (hasKey(k)) {
        v *= get(k);
      }
      put(k, v);
    }
  }

  /**
   * Math.max returns NaN if either side is NaN, so a NaN on either map wins for that key.
   */
  public final synchronized void mergeUsingMax(LongDoubleMap other) {
    for (Long2DoubleMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      double v = e.getDoubleValue();
      if (hasKey(k)) {
        v = Math.max(v, get(k));
      }
      put(k, v);
    }
  }

  /**
   * Math.min treats -0.0 as smaller than 0.0, so merging 0.0 with -0.0 stores -0.0.
   */
  public final synchronized void mergeUsingMin(LongDoubleMap other) {
    for (Long2DoubleMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      double v = e.getDoubleValue();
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

  protected final double getDefaultValue() {
    return defaultValue;
  }
}
