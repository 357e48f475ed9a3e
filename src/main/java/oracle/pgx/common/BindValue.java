package oracle.pgx.common;

import oracle.pgx.common.types.internal.ValueType;

/**
 * A value bound to a bind variable of a query, with its type. Bind variables are indexed from 1.
 */
public final class BindValue {

  private final ValueType type;
  private final Object value;

  /**
   * Type and value are stored as given; neither is checked against the other.
   */
  public BindValue(ValueType type, Object value) {
    this.type = type;
    this.value = value;
  }

  public ValueType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    // The value comes first, then the type. A null value prints as "null".
    return value + " (" + type + ")";
  }
}
