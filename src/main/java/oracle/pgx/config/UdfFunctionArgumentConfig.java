/*
 * Parses one element of a function's argument list into its property type, which is resolved once,
 * at parse time.
 */
package oracle.pgx.config;

import java.util.Map;

import oracle.pgx.common.types.PropertyType;

/**
 * An argument of a user-defined function.
 */
public final class UdfFunctionArgumentConfig {

  /** The argument fields. */
  public enum Field {
    TYPE
  }

  private final PropertyType type;

  private UdfFunctionArgumentConfig(PropertyType type) {
    this.type = type;
  }

  static UdfFunctionArgumentConfig parse(Map<String, ?> raw, boolean strict, String parentPath) {
    Map<Field, Object> values = ConfigFields.parse(Field.class, raw, strict, parentPath);
    // String.valueOf turns an absent type into the text "null", and that text is handed to
    // parsePropertyType.
    return new UdfFunctionArgumentConfig(
        PropertyType.parsePropertyType(String.valueOf(values.get(Field.TYPE))));
  }

  public PropertyType getType() {
    return type;
  }
}
