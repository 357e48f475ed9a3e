package oracle.pgx.runtime.map;

import java.util.function.Supplier;

/**
 * A generic map base class whose default value is obtained from a supplier.
 *
 */
abstract class PrimitiveGenericMap<Key, Value> extends GmMap<Key, Value> {

  private final Key defaultKey;
  private final Supplier<Value> defaultValueSupplier;

  /**
   * Construct a new generic map.
   *
   * @param defaultKey
   *          the default key of this map
   * @param defaultValueSupplier
   *          method that returns the default value to be used
   */
  protected PrimitiveGenericMap(final Key defaultKey, final Supplier<Value> defaultValueSupplier) {
    super();
    this.defaultKey = defaultKey;
    this.defaultValueSupplier = defaultValueSupplier;
  }

  @Override
  public boolean hasMaxValue(Key key) {
    // Uses equals, so get must not return null, and any map that keeps the default getMaxValue
    // throws UnsupportedOperationException here.
    return get(key).equals(getMaxValue());
  }

  @Override
  public boolean hasMinValue(Key key) {
    return get(key).equals(getMinValue());
  }

  protected final Key getDefaultKey() {
    return defaultKey;
  }

  /**
   * The supplier runs on every call, so each caller may receive a fresh default object.
   */
  protected final Value getDefaultValue() {
    return defaultValueSupplier.get();
  }

  protected final Supplier<Value> getDefaultValueSupplier() {
    return defaultValueSupplier;
  }

  @Override
  public Value getMaxValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Value getMinValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeMin() {
    // Guarding on empty keeps getMinKey from being asked for the key of an empty map.
    if (!empty()) {
      remove(getMinKey());
    }
  }

  @Override
  public void removeMax() {
    if (!empty()) {
      remove(getMaxKey());
    }
  }
}
