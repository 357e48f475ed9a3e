package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.internal.ValueType;

/**
 * Types of references.
 */
public enum RefType {
  /**
   * NONE maps to neither a value type nor an entity type; both conversions throw for it.
   */
  NONE,
  ROW,
  EDGE,
  SRC,
  DST,
  BOTH,
  ANY,
  NODE,
  LONG,
  DOUBLE,
  INTEGER,
  STRING,
  BOOLEAN,
  FLOAT,
  RO_STRING_SET,
  LOCAL_DATE,
  TIME,
  TIMESTAMP,
  TIME_WITH_TIMEZONE,
  TIMESTAMP_WITH_TIMEZONE,
  POINT2D,
  ;

  /**
   * Converts the {@link RefType} into the corresponding {@link ValueType}.
   *
   * @return the converted ref type
   * @throws IllegalArgumentException if the ref type has no corresponding {@link ValueType}
   */
  public ValueType toValueType() {
    // All vertex-like refs (SRC, DST, BOTH, ANY, NODE) become VERTEX, so converting back from
    // VERTEX always gives NODE.
    switch (this) {
      case EDGE:
        return ValueType.EDGE;
      case SRC:
      case DST:
      case BOTH:
      case ANY:
      case NODE:
        return ValueType.VERTEX;
      case LONG:
        return ValueType.LONG;
      case DOUBLE:
        return ValueType.DOUBLE;
      case INTEGER:
        return ValueType.INTEGER;
      case STRING:
        return ValueType.STRING;
      case BOOLEAN:
        return ValueType.BOOLEAN;
      case FLOAT:
        return ValueType.FLOAT;
      case RO_STRING_SET:
        return ValueType.RO_STRING_SET;
      case LOCAL_DATE:
        return ValueType.LOCAL_DATE;
      case TIME:
        return ValueType.TIME;
      case TIMESTAMP:
        return ValueType.TIMESTAMP;
      case TIME_WITH_TIMEZONE:
        return ValueType.TIME_WITH_TIMEZONE;
      case TIMESTAMP_WITH_TIMEZONE:
        return ValueType.TIMESTAMP_WITH_TIMEZONE;
      case POINT2D:
        return ValueType.POINT2D;
      default:
        throw new IllegalArgumentException(this + " does not map to a property type");
    }
  }

  /**
   * Provides the corresponding {@link EntityType} if the {@link RefType} is {@link #EDGE},
   * {@link #ROW} or {@link #NODE} (which includes the subtypes {@link #SRC}, {@link #DST},
   * {@link #BOTH}, and {@link #ANY}).
   *
   * @return the entity type for graph entities
   */
  public EntityType toEntityType() {
    // ROW has an entity type but no value type; the numeric and temporal refs have neither.
    switch (this) {
      case EDGE:
        return EntityType.EDGE;
      case SRC:
      case DST:
      case BOTH:
      case ANY:
      case NODE:
        return EntityType.VERTEX;
      case ROW:
        return EntityType.ROW;
      default:
        throw new IllegalArgumentException(this + " is neither vertex or edge");
    }
  }

  /**
   * Not an exact inverse of toValueType: VERTEX always comes back as NODE, and the SRC, DST, BOTH
   * or ANY role is lost.
   */
  public static RefType fromValueType(ValueType valueType) {
    switch (valueType) {
      case EDGE:
        return EDGE;
      case VERTEX:
        return NODE;
      case LONG:
        return LONG;
      case DOUBLE:
        return DOUBLE;
      case INTEGER:
        return INTEGER;
      case STRING:
        return STRING;
      case BOOLEAN:
        return BOOLEAN;
      case FLOAT:
        return FLOAT;
      case RO_STRING_SET:
        return RO_STRING_SET;
      case LOCAL_DATE:
        return LOCAL_DATE;
      case TIME:
        return TIME;
      case TIMESTAMP:
        return TIMESTAMP;
      case TIME_WITH_TIMEZONE:
        return TIME_WITH_TIMEZONE;
      case TIMESTAMP_WITH_TIMEZONE:
        return TIMESTAMP_WITH_TIMEZONE;
      case POINT2D:
        return POINT2D;
      default:
        throw new IllegalArgumentException(valueType + " does not map to a ref type");
    }
  }
}
