package oracle.pgx.common.types.internal;

import oracle.pgx.common.types.PropertyType;

/**
 * Types of the values that expressions (filters, queries) evaluate to: the property types with a value, and LIST.
 */
public enum ValueType {
  /**
   * The constant names must equal those of PropertyType, since both directions convert by name
   * with valueOf. Renaming one side breaks fromPropertyType or getPropertyType.
   */
  BOOLEAN,
  INTEGER,
  LONG,
  FLOAT,
  DOUBLE,
  STRING,
  DATE,
  LOCAL_DATE,
  TIME,
  TIMESTAMP,
  TIME_WITH_TIMEZONE,
  TIMESTAMP_WITH_TIMEZONE,
  VERTEX,
  EDGE,
  RO_STRING_SET,
  POINT2D,
  SPARSE,
  LIST;

  /**
   * @return the value type of the given property type, null for null
   * @throws IllegalArgumentException for a property type with no value type (LONG_SET)
   */
  public static ValueType fromPropertyType(PropertyType propertyType) {
    return propertyType == null ? null : valueOf(propertyType.name());
  }

  /**
   * @return the property type of the given value type, null for null
   * @throws IllegalArgumentException for LIST
   */
  public static PropertyType getPropertyType(ValueType valueType) {
    return valueType == null ? null : PropertyType.valueOf(valueType.name());
  }

  public boolean isNumericType() {
    return this == INTEGER || this == LONG || this == FLOAT || this == DOUBLE;
  }

  /**
   * DATE counts as temporal here, though PropertyType parses it with parseDate rather than
   * parseTemporal.
   */
  public boolean isTemporalType() {
    switch (this) {
      case DATE:
      case LOCAL_DATE:
      case TIME:
      case TIMESTAMP:
      case TIME_WITH_TIMEZONE:
      case TIMESTAMP_WITH_TIMEZONE:
        return true;
      default:
        return false;
    }
  }
}
