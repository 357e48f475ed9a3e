package oracle.pgx.runtime.map;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.Set;

/**
 * A generic map with long keys and long values, offering primitive access methods.
 *
 */
public abstract class LongLongMap extends GmMap<Long, Long> {

  /**
   * Returned by the primitive accessors in place of null when a key is absent.
   */
  private final long defaultKey;
  private final long defaultValue;

  /**
   * Construct a new map.
   *
   * @param defaultKey
   *          the default key of this map
   * @param defaultValue
   *          the default value of this map
   */
  protected LongLongMap(final long defaultKey, final long defaultValue) {
    super();
    this.defaultKey = defaultKey;
    this.defaultValue = defaultValue;
  }

  /**
   * Put mapping from {@code key} to {@code value}.
   *
   * @param key
   *          the key of the element to add
   * @param value
   *          the value of the element to add
   * @return the previous value or the default value
   */
  public abstract long put(final long key, final long value);

  /**
   * Returns the value associated with {@code key}.
   *
   * @param key
   *          the key to get the associated value for
   * @return the associated value or the default value
   */
  public abstract long get(final long key);

  /**
   * Removes the mapping of a key from this map if it is present.
   *
   * @param key
   *          the key to remove the element for
   * @return the value associated with {@code key} or the default value
   */
  public abstract long remove(final long key);

  /**
   * Check if a key is part of the container.
   *
   * @param key
   *          the key to check
   * @return {@code true} if the container contains the key
   */
  public abstract boolean hasKey(final long key);

  /**
   * Returns whether a certain key has the largest value among all mappings in this map.
   *
   * @param key
   *          the key to check if it carries the largest value
   * @return whether {@code key} refers to the maximum value
   */
  public final boolean hasMaxValue(final long key) {
    // Any key whose value equals the maximum counts, so several keys can report true at once; a
    // missing key compares via the default value returned by get.
    return (get(key) == getMaxValuePrim());
  }

  /**
   * Returns whether a certain key has the smallest value among all mappings in this map.
   *
   * @param key
   *          the key to check if it carries the smallest value
   * @return whether {@code key} refers to the minimum value
   */
  public final boolean hasMinValue(final long key) {
    return (get(key) == getMinValuePrim());
  }

  /**
   * Returns the maximum key in this map.
   *
   * @return the maximum key
   */
  public abstract long getMaxKeyPrim();

  /**
   * Returns the minimum key in this map.
   *
   * @return the minimum key
   */
  public abstract long getMinKeyPrim();

  /**
   * Returns the maximum value of this map.
   *
   * @return the maximum value
   */
  public abstract long getMaxValuePrim();

  /**
   * Returns the minimum value of this map.
   *
   * @return the minimum value
   */
  public abstract long getMinValuePrim();

  @Override
  public abstract LongSet keySet();

  @Override
  public abstract LongCollection values();

  protected abstract Set<? extends Long2LongMap.Entry> entrySetPrim();

  @Override
  public abstract LongLongMap clone();

  @Override
  public final Long put(final Long key, final Long value) {
    // Unboxing throws NullPointerException on a null key or value, so boxed callers cannot store
    // null.
    return put(key.longValue(), value.longValue());
  }

  @Override
  public final Long get(final Long key) {
    return get(key.longValue());
  }

  @Override
  public Long remove(final Long key) {
    return remove(key.longValue());
  }

  @Override
  public final boolean hasKey(final Long key) {
    return hasKey(key.longValue());
  }

  @Override
  public final boolean hasMaxValue(final Long key) {
    return hasMaxValue(key.longValue());
  }

  @Override
  public final boolean hasMinValue(final Long key) {
    return hasMinValue(key.longValue());
  }

  @Override
  public final Long getMaxKey() {
    return getMaxKeyPrim();
  }

  @Override
  public final Long getMinKey() {
    return getMinKeyPrim();
  }

  @Override
  public final Long getMaxValue() {
    return getMaxValuePrim();
  }

  @Override
  public final Long getMinValue() {
    return getMinValuePrim();
  }

  @Override
  public void removeMin() {
    // Removes only one key even if several share the minimum; behaviour on an empty map depends on
    // what getMinKeyPrim returns then.
    remove(getMinKeyPrim());
  }

  @Override
  public void removeMax() {
    remove(getMaxKeyPrim());
  }

  @SuppressWarnings("unchecked")
  @Override
  public final Set<Map.Entry<Long, Long>> entrySet() {
    // Safe-looking unchecked cast relies on Long2LongMap.Entry extending Map.Entry<Long, Long>;
    // the set is returned as a view, not copied.
    Set<? extends Map.Entry<Long, Long>> set = entrySetPrim();
    return (Set<Map.Entry<Long, Long>>) set;
  }

  /**
   * Not atomic per key across maps: only this map's monitor is held, so other must not be mutated
   * concurrently. Sums wrap on overflow, e.g. Long.MAX_VALUE + 1 becomes Long.MIN_VALUE.
   */
  public final synchronized void mergeUsingSum(final LongLongMap other) {
    for (Long2LongMap.Entry entry: other.entrySetPrim()) {
      final long key = entry.getLongKey();
      long value = entry.getLongValue();
      // The hasKey check keeps a missing key from being combined with the default value; absent
      // keys take other's value unchanged.
      if (hasKey(key)) {
        value += get(key);
      }
      put(key, value);
    }
  }

  /**
   * Products wrap silently on overflow; a key present in only one map keeps its single value
   * rather than being multiplied by the default.
   */
  public final synchronized void mergeUsingProduct(final LongLongMap other) {
    for (Long2LongMap.Entry entry: other.entrySetPrim()) {
      final long key = entry.getLongKey();
      long value = entry.getLongValue();
      if (hasKey(key)) {
        value *= get(key);
      }
      put(key, value);
    }
  }

  /**
   * Keys missing here copy other's value as is, so the result holds the union of both key sets.
   */
  public final synchronized void mergeUsingMax(final LongLongMap other) {
    for (Long2LongMap.Entry entry: other.entrySetPrim()) {
      final long key = entry.getLongKey();
      long value = entry.getLongValue();
      if (hasKey(key)) {
        value = Math.max(value, get(key));
      }
      put(key, value);
    }
  }

  public final synchronized void mergeUsingMin(final LongLongMap other) {
    for (Long2LongMap.Entry entry: other.entrySetPrim()) {
      final long key = entry.getLongKey();
      long value = entry.getLongValue();
      if (hasKey(key)) {
        value = Math.min(value, get(key));
      }
      put(key, value);
    }
  }

  protected final long getDefaultKey() {
    return defaultKey;
  }

  protected final long getDefaultValue() {
    return defaultValue;
  }
}
