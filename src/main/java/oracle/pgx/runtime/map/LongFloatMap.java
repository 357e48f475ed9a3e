/*
 * Supplies shared long-to-float map behaviour on top of abstract primitive operations that
 * subclasses implement. The boxed overloads unwrap and delegate, so a null argument throws
 * NullPointerException before subclass code runs. The merge methods fold another map's primitive
 * entries into this one under this map's monitor only, with float rounding applied at each step.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.Set;

public abstract class LongFloatMap extends GmMap<Long, Float> {

  private final long defaultKey;
  private final float defaultValue;


  protected LongFloatMap(long defaultKey, float defaultValue) {
    this.defaultKey = defaultKey;
    this.defaultValue = defaultValue;
  }


  public abstract float put(long key, float value);

  public abstract float get(long key);

  public abstract float remove(long key);

  public abstract boolean hasKey(long key);

  public abstract long getMaxKeyPrim();

  public abstract long getMinKeyPrim();

  public abstract float getMaxValuePrim();

  public abstract float getMinValuePrim();

  public abstract LongSet keySet();

  public abstract FloatCollection values();

  /**
   * Entries expose getLongKey and getFloatValue, letting the merges skip boxing, and entrySet
   * reuses this view.
   */
  protected abstract Set<? extends Long2FloatMap.Entry> entrySetPrim();

  public abstract LongFloatMap clone();


  // Public interface
  public final Float put(Long key, Float value) {
    return put(key.longValue(), value.floatValue());
  }

  public final Float get(Long key) {
    return get(key.longValue());
  }

  @Override
  public Float remove(Long key) {
    return remove(key.longValue());
  }

  public final boolean hasKey(Long key) {
    return hasKey(key.longValue());
  }

  /**
   * Compares with == on floats, so a NaN value never matches getMaxValuePrim.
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

  public final Float getMaxValue() {
    return getMaxValuePrim();
  }

  public final Float getMinValue() {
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
  public final Set<Map.Entry<Long, Float>> entrySet() {
    // The raw-Set cast holds because fastutil's Long2FloatMap.Entry extends Map.Entry<Long,
    // Float>.
    Set set = entrySetPrim();
    return (Set<Map.Entry<Long, Float>>)set;
  }

  /**
   * Sums are rounded to float precision: 16777216f plus 1f stays 16777216f, and Float.MAX_VALUE
   * plus itself becomes Infinity.
   */
  public final synchronized void mergeUsingSum(LongFloatMap other) {
    for (Long2FloatMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      float v = e.getFloatValue();
      // Keys found only in other are copied unchanged because of this check, rather than being
      // combined with get's result for a missing key.
      if (hasKey(k)) {
        v += get(k);
      }
      put(k, v);
    }
  }

  /**
   * Shared keys get the product; Float.MAX_VALUE times 2 stores Infinity.
   */
  public final synchronized void mergeUsingProduct(LongFloatMap other) {
    for (Long2FloatMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      float v = e.getFloatValue();
      if (hasKey(k)) {
        v *= get(k);
      }
      put(k, v);
    }
  }

  /**
   * Math.max yields NaN when either side is NaN, so NaN wins for that key.
   */
  public final synchronized void mergeUsingMax(LongFloatMap other) {
    for (Long2FloatMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      float v = e.getFloatValue();
      if (hasKey(k)) {
        v = Math.max(v, get(k));
      }
      put(k, v);
    }
  }

  /**
   * Math.min orders -0.0 below 0.0, so merging those two stores -0.0.
   */
  public final synchronized void mergeUsingMin(LongFloatMap other) {
    for (Long2FloatMap.Entry e : other.entrySetPrim()) {
      long k = e.getLongKey();
      float v = e.getFloatValue();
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

  protected final float getDefaultValue() {
    return defaultValue;
  }
}
