/*
 * Specializes the map contract to int keys and double values. Subclasses implement the primitive
 * methods; the boxed overrides here unbox their arguments, delegate, and box the results. Min and
 * max value checks compare with == against the primitive extremes. The four merge methods fold
 * another map's entries into this one under this object's monitor: values of shared keys are
 * combined and other keys are copied as they are.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.doubles.DoubleCollection;
import it.unimi.dsi.fastutil.ints.Int2DoubleMap;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Map;
import java.util.Set;

public abstract class IntegerDoubleMap extends GmMap<Integer, Double> {

  private final int defaultKey;
  private final double defaultValue;

  protected IntegerDoubleMap(int defaultKey, double defaultValue) {
    this.defaultKey = defaultKey;
    this.defaultValue = defaultValue;
  }

  public abstract double put(int key, double value);

  public abstract double get(int key);

  public abstract double remove(int key);

  public abstract boolean hasKey(int key);

  public abstract int getMaxKeyPrim();

  public abstract int getMinKeyPrim();

  public abstract double getMaxValuePrim();

  public abstract double getMinValuePrim();

  public abstract IntSet keySet();

  public abstract DoubleCollection values();

  protected abstract Set<? extends Int2DoubleMap.Entry> entrySetPrim();

  @Override
  public abstract IntegerDoubleMap clone();

  @Override
  public final Double put(Integer key, Double value) {
    return put(key.intValue(), value.doubleValue());
  }

  @Override
  public final Double get(Integer key) {
    return get(key.intValue());
  }

  @Override
  public Double remove(Integer key) {
    return remove(key.intValue());
  }

  @Override
  public final boolean hasKey(Integer key) {
    return hasKey(key.intValue());
  }

  public final boolean hasMaxValue(int key) {
    // Uses ==, so a key whose value is NaN never matches, because NaN differs from every value.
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
  public final Double getMaxValue() {
    return getMaxValuePrim();
  }

  @Override
  public final Double getMinValue() {
    return getMinValuePrim();
  }

  @Override
  public void removeMin() {
    // Removes the entry with the smallest key, not the one with the smallest value.
    remove(getMinKeyPrim());
  }

  @Override
  public void removeMax() {
    remove(getMaxKeyPrim());
  }

  /**
   * Returns the primitive entry set viewed as a set of boxed entries.
   *
   * @return Set of entries.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final Set<Map.Entry<Integer, Double>> entrySet() {
    // The cast through the raw Set works because each fastutil Int2DoubleMap.Entry is also a
    // Map.Entry<Integer, Double>.
    return (Set<Map.Entry<Integer, Double>>) (Set) entrySetPrim();
  }

  /**
   * Holds only this map's monitor while it reads other. For example, this {1: 2.0} merged with
   * other {1: 3.0, 2: 5.0} becomes {1: 5.0, 2: 5.0}.
   */
  public final synchronized void mergeUsingSum(IntegerDoubleMap other) {
    for (Int2DoubleMap.Entry entry : other.entrySetPrim()) {
      int key = entry.getIntKey();
      double value = entry.getDoubleValue();

      if (hasKey(key)) {
        value += get(key);
      }
      put(key, value);
    }
  }

  /**
   * With this {1: 2.0} and other {1: 3.0, 2: 5.0}, key 1 becomes 6.0 and key 2 is copied as 5.0.
   */
  public final synchronized void mergeUsingProduct(IntegerDoubleMap other) {
    for (Int2DoubleMap.Entry entry : other.entrySetPrim()) {
      int key = entry.getIntKey();
      double value = entry.getDoubleValue();

      if (hasKey(key)) {
        value *= get(key);
      }
      put(key, value);
    }
  }

  /**
   * With this {1: 2.0} and other {1: 3.0}, key 1 ends as 3.0; mergeUsingMin below would keep 2.0.
   */
  public final synchronized void mergeUsingMax(IntegerDoubleMap other) {
    for (Int2DoubleMap.Entry entry : other.entrySetPrim()) {
      int key = entry.getIntKey();
      double value = entry.getDoubleValue();

      if (hasKey(key)) {
        value = Math.max(value, get(key));
      }
      put(key, value);
    }
  }

  public final synchronized void mergeUsingMin(IntegerDoubleMap other) {
    for (Int2DoubleMap.Entry entry : other.entrySetPrim()) {
      int key = entry.getIntKey();
      double value = entry.getDoubleValue();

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

  protected final double getDefaultValue() {
    return defaultValue;
  }
}
