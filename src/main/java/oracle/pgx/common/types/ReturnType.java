package oracle.pgx.common.types;

import java.util.Locale;

/**
 * Return types of compiled algorithms.
 */
public enum ReturnType {
  VOID,
  BOOLEAN,
  INTEGER,
  LONG,
  FLOAT,
  DOUBLE,
  STRING,
  NODE,
  EDGE;

  /**
   * Parses a return type name in any case; the short names "int" and "bool" are accepted too.
   *
   * @throws IllegalArgumentException if the name is not a return type
   */
  public static ReturnType parseReturnType(String name) {
    // Whitespace is not normalized as in parsePropertyType. No return type name has more than one
    // word.
    String upper = name.trim().toUpperCase(Locale.ROOT);
    switch (upper) {
      case "INT":
        return INTEGER;
      case "BOOL":
        return BOOLEAN;
      default:
        return valueOf(upper);
    }
  }
}
