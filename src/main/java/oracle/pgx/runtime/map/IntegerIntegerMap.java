/*
 * Supplies shared int-to-int map behaviour on top of abstract primitive operations that subclasses
 * implement. The boxed overloads unwrap their arguments and delegate to the primitive ones, so a
 * null argument throws NullPointerException before any subclass code runs. The merge methods walk
 * another map's primitive entries and fold each value into this map, holding only this map's
 * monitor.
 */
package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Map;
import java.util.Set;

public abstract class IntegerIntegerMap extends GmMap<Integer, Integer> {

  private final int defaultKey;
  private final int defaultValue;


  protected IntegerIntegerMap(int defaultKey, int defaultValue) {
    this.defaultKey = defaultKey;
    this.defaultValue = defaultValue;
  }


  public abstract int put(int key, int value);

  public abstract int get(int key);

  public abstract int remove(int key);

  public abstract boolean hasKey(int key);

  public abstract int getMaxKeyPrim();

  public abstract int getMinKeyPrim();

  public abstract int getMaxValuePrim();

  public abstract int getMinValuePrim();

  public abstract IntSet keySet();

  public abstract IntCollection values();

  /**
   * Entries expose getIntKey and getIntValue, so the merges read pairs without boxing, and
   * entrySet reuses this view.
   */
  protected abstract Set<? extends Int2IntMap.Entry> entrySetPrim();

  public abstract IntegerIntegerMap clone();


  // Public interface
  public final Integer put(Integer key, Integer value) {
    return put(key.intValue(), value.intValue());
  }

  public final Integer get(Integer key) {
    return get(key.intValue());
  }

  @Override
  public Integer remove(Integer key) {
    return remove(key.intValue());
  }

  public final boolean hasKey(Integer key) {
    return hasKey(key.intValue());
  }

  /**
   * True when the value stored at n equals getMaxValuePrim; for example, values {1:4, 2:9} make
   * hasMaxValue(2) true. A missing key is handled however the subclass get handles it.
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

  public final Integer getMaxValue() {
    return getMaxValuePrim();
  }

  public final Integer getMinValue() {
    return getMinValuePrim();
  }

  /**
   * Removes by whatever key getMinKeyPrim reports, so an empty map behaves as that subclass method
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
  public final Set<Map.Entry<Integer, Integer>> entrySet() {
    // The raw Set bridges the wildcard type, and the cast holds because fastutil's
    // Int2IntMap.Entry extends Map.Entry<Integer, Integer>.
    Set set = entrySetPrim();
    return (Set<Map.Entry<Integer, Integer>>)set;
  }

  /**
   * Shared keys get the sum, which wraps on overflow: Integer.MAX_VALUE plus 1 stores
   * Integer.MIN_VALUE.
   */
  public final synchronized void mergeUsingSum(IntegerIntegerMap other) {
    for (Int2IntMap.Entry e : other.entrySetPrim()) {
      int k = e.getIntKey();
      int v = e.getIntValue();
      // Checking hasKey first makes a key found only in other copy its value unchanged, rather
      // than combining it with what get returns for a missing key.
      if (hasKey(k)) {
        v += get(k);
      }
      put(k, v);
    }
  }

  /**
   * Shared keys get the product, which wraps on overflow: 65536 times 65536 stores 0.
   */
  public final synchronized void mergeUsingProduct(IntegerIntegerMap other) {
    for (Int2IntMap.Entry e : other.entrySetPrim()) {
      int k = e.getIntKey();
      int v = e.getIntValue();
      if (hasKey(k)) {
        v *= get(k);
      }
      put(k, v);
    }
  }

  /**
   * Keeps the larger value for shared keys; for example, this {5:3} merged with {5:7, 6:1} becomes
   * {5:7, 6:1}.
   */
  public final synchronized void mergeUsingMax(IntegerIntegerMap other) {
    for (Int2IntMap.Entry e : other.entrySetPrim()) {
      int k = e.getIntKey();
      int v = e.getIntValue();
      if (hasKey(k)) {
        v = Math.max(v, get(k));
      }
      put(k, v);
    }
  }

  public final synchronized void mergeUsingMin(IntegerIntegerMap other) {
    for (Int2IntMap.Entry e : other.entrySetPrim()) {
      int k = e.getIntKey();
      int v = e.getIntValue();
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

  protected final int getDefaultValue() {
    return defaultValue;
  }
}
