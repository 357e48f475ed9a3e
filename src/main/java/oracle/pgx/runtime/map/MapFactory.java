package oracle.pgx.runtime.map;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;

/**
 * A factory to create GM map instances based on specific key types and value types.
 *
 */
public final class MapFactory {

  private MapFactory() {
  }

  /**
   * Returns a new {@link GmMap} for the provided key and value {@link PropertyType}s.
   *
   * @param keyType
   *          the property type of the map keys
   * @param valueType
   *          the property type of the map values
   * @return a map with the specified property types
   */
  public static GmMap<?, ?> createMap(PropertyType keyType, PropertyType valueType) {
    // Both types are mandatory; a null would otherwise fail later inside the switch in
    // isPrimitive.
    ErrorMessages.requireNonNull(keyType, "keyType");
    ErrorMessages.requireNonNull(valueType, "valueType");

    // vertices and edges use -1 as their default (no vertex / no edge)
    if (isPrimitive(keyType) && isPrimitive(valueType)) {
      // Both sides primitive: defaults come from the property types and the value-based overload
      // picks a specialized map.
      return createMap(keyType.getDefaultValue(), valueType.getDefaultValue());
    }
    if (isPrimitive(keyType)) {
      if (valueType == PropertyType.VERTEX) {
        // Vertex ids are int-based and edge ids long-based, so the -1 sentinel is boxed as Integer
        // or Long to steer createMap to the matching Integer or Long specialization.
        return createMap(keyType.getDefaultValue(), Integer.valueOf(-1));
      }
      if (valueType == PropertyType.EDGE) {
        return createMap(keyType.getDefaultValue(), Long.valueOf(-1L));
      }
    }
    // Reached only when at least one side is a vertex or edge; combinations not covered here, such
    // as vertex keys with string values, fall through to the generic branches below.
    if (keyType.isNodeOrEdge() || valueType.isNodeOrEdge()) {
      if (keyType == PropertyType.VERTEX) {
        if (valueType == PropertyType.VERTEX) {
          return createMap(Integer.valueOf(-1), Integer.valueOf(-1));
        }
        if (valueType == PropertyType.EDGE) {
          return createMap(Integer.valueOf(-1), Long.valueOf(-1L));
        }
        if (isPrimitive(valueType)) {
          return createMap(Integer.valueOf(-1), valueType.getDefaultValue());
        }
      } else if (keyType == PropertyType.EDGE) {
        if (valueType == PropertyType.VERTEX) {
          return createMap(Long.valueOf(-1L), Integer.valueOf(-1));
        }
        if (valueType == PropertyType.EDGE) {
          return createMap(Long.valueOf(-1L), Long.valueOf(-1L));
        }
        if (isPrimitive(valueType)) {
          return createMap(Long.valueOf(-1L), valueType.getDefaultValue());
        }
      }
    }
    // Catches remaining types whose type class is a Java primitive; isPrimitive above lists only
    // five property types.
    if (keyType.getTypeClass().isPrimitive() && valueType.getTypeClass().isPrimitive()) {
      return createMap(keyType.getDefaultValue(), valueType.getDefaultValue());
    }
    if (keyType == PropertyType.INTEGER) {
      // Integer or long keys with non-primitive values use key-specialized maps with a generic
      // value.
      return new IntegerGenericMap<>((int) keyType.getDefaultValue(), valueType.getDefaultValue());
    }
    if (keyType == PropertyType.LONG) {
      return new LongGenericMap<>((long) keyType.getDefaultValue(), valueType.getDefaultValue());
    }
    // Value types listed in isComparable get a map that can order values; others get a map without
    // ordering.
    if (isComparable(valueType)) {
      return new SimpleGenericComparableMap<>(keyType.getDefaultValue(), (Comparable) valueType.getDefaultValue());
    } else {
      return new SimpleGenericMap<>(keyType.getDefaultValue(), valueType.getDefaultValue());
    }
  }

  private static boolean isPrimitive(PropertyType type) {
    switch (type) {
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case BOOLEAN:
        return true;
      default:
        return false;
    }
  }

  private static boolean isComparable(PropertyType type) {
    switch (type) {
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case BOOLEAN:
      case VERTEX:
      case EDGE:
      case DATE:
      case STRING:
        return true;
      default:
        return false;
    }
  }

  /**
   * Return an appropriate generic map implementation, depending on the data types of the map's keys and values. In case
   * specialized implementations for the combination of key-value data types is not available, a generic implementation
   * is used.
   *
   * @param defaultKey
   *          the default key of the map
   * @param defaultValue
   *          the default value of the map
   * @return a new instance of a generic map
   */
  public static <Key, Value> GmMap<Key, Value> createMap(final Key defaultKey, final Value defaultValue) {
    ErrorMessages.requireNonNull(defaultKey, "defaultKey");
    ErrorMessages.requireNonNull(defaultValue, "defaultValue");
    // Dispatch is on the runtime class of the default objects, so passing Integer.valueOf(-1)
    // rather than Long.valueOf(-1L) selects a different map family.
    if (defaultKey instanceof Integer) {
      final Integer intKey = (Integer) defaultKey;
      if (defaultValue instanceof Integer) {
        return (GmMap<Key, Value>) new SimpleIntegerIntegerMap(intKey, (Integer) defaultValue);
      } else if (defaultValue instanceof Long) {
        return (GmMap<Key, Value>) new SimpleIntegerLongMap(intKey, (Long) defaultValue);
      } else if (defaultValue instanceof Float) {
        return (GmMap<Key, Value>) new SimpleIntegerFloatMap(intKey, (Float) defaultValue);
      } else if (defaultValue instanceof Double) {
        return (GmMap<Key, Value>) new SimpleIntegerDoubleMap(intKey, (Double) defaultValue);
      }
    } else if (defaultKey instanceof Long) {
      final Long longKey = (Long) defaultKey;
      if (defaultValue instanceof Integer) {
        return (GmMap<Key, Value>) new SimpleLongIntegerMap(longKey, (Integer) defaultValue);
      } else if (defaultValue instanceof Long) {
        return (GmMap<Key, Value>) new SimpleLongLongMap(longKey, (Long) defaultValue);
      } else if (defaultValue instanceof Float) {
        return (GmMap<Key, Value>) new SimpleLongFloatMap(longKey, (Float) defaultValue);
      } else if (defaultValue instanceof Double) {
        return (GmMap<Key, Value>) new SimpleLongDoubleMap(longKey, (Double) defaultValue);
      }
    }
    // Boolean, String and other comparable defaults reach this point, as do int or long keys
    // paired with unhandled value classes.
    if (defaultValue instanceof Comparable) {
      return new SimpleGenericComparableMap<>(defaultKey, (Comparable) defaultValue);
    }
    return new SimpleGenericMap<>(defaultKey, defaultValue);
  }

  /**
   * Return an appropriate priority-min map implementation, depending on the data types of the map's keys and values. In
   * case specialized implementations for the combination of key-value data types is not available, a generic
   * implementation is used.
   *
   * @param defaultKey
   *          the default key of the map
   * @param defaultValue
   *          the default value of the map
   * @return a new instance of a priority-min map
   */
  public static <Key, Value extends Comparable<Value>> GmMap<Key, Value> createPriorityMinMap(final Key defaultKey,
      final Value defaultValue) {
    ErrorMessages.requireNonNull(defaultKey, "defaultKey");
    ErrorMessages.requireNonNull(defaultValue, "defaultValue");
    if (defaultKey instanceof Integer) {
      final Integer intKey = (Integer) defaultKey;
      if (defaultValue instanceof Integer) {
        // The raw GmMap cast is needed because the specialized classes fix their type arguments,
        // which cannot be cast straight to GmMap<Key, Value>.
        return (GmMap<Key, Value>) (GmMap) new PriorityMinIntegerIntegerMap(intKey, (Integer) defaultValue);
      } else if (defaultValue instanceof Long) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMinIntegerLongMap(intKey, (Long) defaultValue);
      } else if (defaultValue instanceof Float) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMinIntegerFloatMap(intKey, (Float) defaultValue);
      } else if (defaultValue instanceof Double) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMinIntegerDoubleMap(intKey, (Double) defaultValue);
      }
    } else if (defaultKey instanceof Long) {
      final Long longKey = (Long) defaultKey;
      if (defaultValue instanceof Integer) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMinLongIntegerMap(longKey, (Integer) defaultValue);
      } else if (defaultValue instanceof Long) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMinLongLongMap(longKey, (Long) defaultValue);
      } else if (defaultValue instanceof Float) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMinLongFloatMap(longKey, (Float) defaultValue);
      } else if (defaultValue instanceof Double) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMinLongDoubleMap(longKey, (Double) defaultValue);
      }
    }
    // Fallback for any key or value class without a specialized priority-min map.
    return new PriorityMinGenericMap<>(defaultKey, defaultValue);
  }

  /**
   * Return an appropriate priority-max map implementation, depending on the data types of the map's keys and values. In
   * case specialized implementations for the combination of key-value data types is not available, a generic
   * implementation is used.
   *
   * @param defaultKey
   *          the default key of the map
   * @param defaultValue
   *          the default value of the map
   * @return a new instance of a priority-max map
   */
  public static <Key, Value extends Comparable<Value>> GmMap<Key, Value> createPriorityMaxMap(final Key defaultKey,
      final Value defaultValue) {
    ErrorMessages.requireNonNull(defaultKey, "defaultKey");
    ErrorMessages.requireNonNull(defaultValue, "defaultValue");
    if (defaultKey instanceof Integer) {
      final Integer intKey = (Integer) defaultKey;
      if (defaultValue instanceof Integer) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMaxIntegerIntegerMap(intKey, (Integer) defaultValue);
      } else if (defaultValue instanceof Long) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMaxIntegerLongMap(intKey, (Long) defaultValue);
      } else if (defaultValue instanceof Float) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMaxIntegerFloatMap(intKey, (Float) defaultValue);
      } else if (defaultValue instanceof Double) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMaxIntegerDoubleMap(intKey, (Double) defaultValue);
      }
    } else if (defaultKey instanceof Long) {
      final Long longKey = (Long) defaultKey;
      if (defaultValue instanceof Integer) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMaxLongIntegerMap(longKey, (Integer) defaultValue);
      } else if (defaultValue instanceof Long) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMaxLongLongMap(longKey, (Long) defaultValue);
      } else if (defaultValue instanceof Float) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMaxLongFloatMap(longKey, (Float) defaultValue);
      } else if (defaultValue instanceof Double) {
        return (GmMap<Key, Value>) (GmMap) new PriorityMaxLongDoubleMap(longKey, (Double) defaultValue);
      }
    }
    // Fallback for any key or value class without a specialized priority-max map.
    return new PriorityMaxGenericMap<>(defaultKey, defaultValue);
  }
}
