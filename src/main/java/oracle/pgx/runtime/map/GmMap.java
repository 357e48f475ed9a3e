/*
 * Defines the abstract map contract the runtime maps share: key-based access, min and max queries
 * over keys and values, and cloning. equals and hashCode are fixed here and built only on size,
 * entrySet, get and hasKey, so two maps of different subclasses that hold the same entries compare
 * equal. One spin lock serves every key of a map.
 */
package oracle.pgx.runtime.map;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.pgx.common.Measurable;
import oracle.pgx.runtime.locks.ExplicitSpinLock;
import oracle.pgx.runtime.locks.SpinLock;

public abstract class GmMap<Key, Value> implements Measurable {

  @Deprecated
  private final SpinLock lock = new ExplicitSpinLock();

  /**
   * Returns the same lock whatever the key, so callers locking different keys still contend for
   * one lock.
   */
  @Deprecated
  public final SpinLock getSpinLockFor(Key key) {
    return lock;
  }

  public abstract int size();

  public abstract Set<Key> keySet();

  public abstract Collection<Value> values();

  public abstract Set<Map.Entry<Key, Value>> entrySet();

  public abstract Value put(Key key, Value value);

  public abstract Value get(Key key);

  public abstract Value remove(Key key);

  public abstract void clear();

  public abstract boolean hasKey(Key key);

  public abstract boolean hasMaxValue(Key key);

  public abstract boolean hasMinValue(Key key);

  public abstract Key getMaxKey();

  public abstract Key getMinKey();

  public abstract Value getMaxValue();

  public abstract Value getMinValue();

  public abstract void removeMin();

  public abstract void removeMax();

  public final boolean empty() {
    return size() == 0;
  }

  public abstract GmMap<Key, Value> clone();

  @SuppressWarnings(value = {"unchecked"})
  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o == null || !(o instanceof GmMap)) {
      return false;
    }

    GmMap<Key, Value> m = (GmMap) o;

    if (m.size() != size()) {
      return false;
    }

    try {
      for (Map.Entry<Key, Value> e : entrySet()) {
        Key key = e.getKey();
        Value value = e.getValue();
        // A null value matches only if the other map also holds the key, since a null from get
        // alone can't tell a stored null from a missing key.
        if (value == null) {
          if (!(m.get(key) == null && m.hasKey(key))) {
            return false;
          }
        } else {
          if (!Objects.equals(value, m.get(key))) {
            return false;
          }

        }
      }
    } catch (ClassCastException unused) {
      // A key of the wrong type for the other map makes its lookup throw ClassCastException, which
      // counts as inequality.
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    int h = 0;
    for (Map.Entry<Key, Value> entry : entrySet()) {
      Key key = entry.getKey();
      Value value = entry.getValue();
      // Sums key hash XOR value hash over the entries, the java.util.Map rule, so the result
      // doesn't depend on iteration order.
      h += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }
    return h;
  }


  /**
   * Gives entries the java.util.Map.Entry rules for equals and hashCode, so they equal any
   * Map.Entry with the same key and value.
   */
  protected abstract static class Entry<Key, Value> implements Map.Entry<Key, Value> {
    @Override
    public final boolean equals(Object o) {
      if (this == o) {
        return true;
      } else if (!(o instanceof Map.Entry)) {
        return false;
      }
      Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
      return Objects.equals(getKey(), other.getKey())
          && Objects.equals(getValue(), other.getValue());
    }

    @Override
    public final int hashCode() {
      Key key = getKey();
      Value value = getValue();
      return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }
  }
}
