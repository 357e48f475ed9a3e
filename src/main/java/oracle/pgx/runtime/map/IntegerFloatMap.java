/*
 * Specializes the map contract to int keys and float values. Subclasses supply the primitive
 * operations, and the boxed overrides here unbox their arguments, call them, and box the results.
 * Value extremes are checked with == against the primitive min and max. The merge methods fold
 * every entry of another map into this one while holding this object's monitor: values of shared
 * keys are combined, and the other keys are copied unchanged.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.floats.FloatCollection;
import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Map;
import java.util.Set;

public abstract class IntegerFloatMap extends GmMap<Integer, Float> {

  private final int defaultKey;
  private final float defaultValue;

  protected IntegerFloatMap(int defaultKey, float defaultValue) {
    this.defaultKey = defaultKey;
    this.defaultValue = defaultValue;
  }

  public abstract float put(int key, float value);

  public abstract float get(int key);

  public abstract float remove(int key);

  public abstract boolean hasKey(int key);

  public abstract int getMaxKeyPrim();

  public abstract int getMinKeyPrim();

  public abstract float getMaxValuePrim();

  public abstract float getMinValuePrim();

  public abstract IntSet keySet();

  public abstract FloatCollection values();

  protected abstract Set<? extends Int2FloatMap.Entry> entrySetPrim();

  @Override
  public abstract IntegerFloatMap clone();

  @Override
  public final Float put(Integer key, Float value) {
    return put(key.intValue(), value.floatValue());
  }

  @Override
  public final Float get(Integer key) {
    return get(key.intValue());
  }

  @Override
  public Float remove(Integer key) {
    return remove(key.intValue());
  }

  @Override
  public final boolean hasKey(Integer key) {
    return hasKey(key.intValue());
  }

  public final boolean hasMaxValue(int key) {
    // Comparison is ==, so a stored NaN never counts as the maximum or minimum value.
    return get(key) == getMaxValuePrim();
  }

  @Override
  public final boolean hasMaxValue(Integer key) {
    return hasMaxValue(key.intValue());
  }

  public final boolean hasMinValue(int key) {
    return get(key) == getMinValuePrim();
  }

  @Override
  public final boolean hasMinValue(Integer key) {
    return hasMinValue(key.intValue());
  }

  @Override
  public final Integer getMaxKey() {
    return getMaxKeyPrim();
  }

  @Override
  public final Integer getMinKey() {
    return getMinKeyPrim();
  }

  @Override
  public final Float getMaxValue() {
    return getMaxValuePrim();
  }

  @Override
  public final Float getMinValue() {
    return getMinValuePrim();
  }

  @Override
  public void removeMin() {
    remove(getMinKeyPrim());
  }

  @Override
  public void removeMax() {
    // Removes the entry with the largest key, which need not hold the largest value.
    remove(getMaxKeyPrim());
  }

  /**
   * Returns the primitive entry set viewed as a set of boxed entries.
   *
   * @return Set of entries.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final Set<Map.Entry<Integer, Float>> entrySet() {
    // The cast is sound because each fastutil Int2FloatMap.Entry is also a Map.Entry<Integer,
    // Float>.
    return (Set<Map.Entry<Integer, Float>>) (Set) entrySetPrim();
  }

  /**
   * Only this map's monitor is held while other is read. For example, this {4: 1.5f} merged with
   * other {4: 2.5f, 7: 0.5f} gives {4: 4.0f, 7: 0.5f}.
   */
  public final synchronized void mergeUsingSum(IntegerFloatMap other) {
    for (Int2FloatMap.Entry entry : other.entrySetPrim()) {
      int key = entry.getIntKey();
      float value = entry.getFloatValue();

      if (hasKey(key)) {
        value += get(key);
      }
      put(key, value);
    }
  }

  /**
   * With this {4: 1.5f} and other {4: 2.5f}, key 4 becomes 3.75f; keys missing here take other's
   * value as is.
   */
  public final synchronized void mergeUsingProduct(IntegerFloatMap other) {
    for (Int2FloatMap.Entry entry : other.entrySetPrim()) {
      int key = entry.getIntKey();
      float value = entry.getFloatValue();

      if (hasKey(key)) {
        value *= get(key);
      }
      put(key, value);
    }
  }

  /**
   * With this {4: 1.5f} and other {4: 2.5f}, key 4 ends as 2.5f.
   */
  public final synchronized void mergeUsingMax(IntegerFloatMap other) {
    for (Int2FloatMap.Entry entry : other.entrySetPrim()) {
      int key = entry.getIntKey();
      float value = entry.getFloatValue();

      if (hasKey(key)) {
        value = Math.max(value, get(key));
      }
      put(key, value);
    }
  }

  /**
   * With the same two maps, key 4 keeps 1.5f.
   */
  public final synchronized void mergeUsingMin(IntegerFloatMap other) {
    for (Int2FloatMap.Entry entry : other.entrySetPrim()) {
      int key = entry.getIntKey();
      float value = entry.getFloatValue();

      if (hasKey(key)) {
        value = Math.min(value, get(key));
      }
      put(key, value);
    }
  }

  /**
   * Stored for subclasses, which decide when the default key and value are returned.
   */
  protected final int getDefaultKey() {
    return defaultKey;
  }

  protected final float getDefaultValue() {
    return defaultValue;
  }
}
