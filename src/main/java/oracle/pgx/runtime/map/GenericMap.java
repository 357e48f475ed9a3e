/*
 * Base for maps with object values that keeps a default key and a supplier of default values for
 * subclasses. Its max and min value checks compare the stored value with equals.
 */
package oracle.pgx.runtime.map;

import java.util.function.Supplier;

abstract class GenericMap<Key, Value> extends GmMap<Key, Value> {
  private final Key defaultKey;
  private final Supplier<Value> defaultValueSupplier;

  protected GenericMap(Key defaultKey, Supplier<Value> defaultValueSupplier) {
    this.defaultKey = defaultKey;
    this.defaultValueSupplier = defaultValueSupplier;
  }

  @Override
  public boolean hasMaxValue(Key key) {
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
   * Calls the supplier on each use, so a supplier that builds new objects gives a distinct default
   * every time.
   */
  protected final Value getDefaultValue() {
    return defaultValueSupplier.get();
  }

  protected final Supplier<Value> getDefaultValueSupplier() {
    return defaultValueSupplier;
  }
}
