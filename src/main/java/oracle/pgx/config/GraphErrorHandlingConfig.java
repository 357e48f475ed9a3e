package oracle.pgx.config;

import java.util.Map;

/**
 * What the loader does with values that do not fit their property.
 */
public final class GraphErrorHandlingConfig {

  /** The error handling fields with their default values. */
  public enum Field {
    ON_PROP_CONVERSION(OnMismatch.LOG_WARN_ONCE),
    ON_TYPE_MISMATCH(OnMismatch.ERROR),
    ON_VECTOR_LENGTH_MISMATCH(OnMismatch.ERROR);

    private final OnMismatch defaultVal;

    Field(OnMismatch defaultVal) {
      this.defaultVal = defaultVal;
    }

    public OnMismatch getDefaultVal() {
      return defaultVal;
    }
  }

  private final Map<Field, Object> values;

  private GraphErrorHandlingConfig(Map<Field, Object> values) {
    // Values are stored as read; OnMismatch names are checked only when a getter reads them.
    this.values = values;
  }

  /**
   * Parses an error handling config from values keyed by the lower-case field names; fields not
   * given take their defaults.
   *
   * @param raw the values
   * @param strict whether unknown keys are refused
   * @param parentPath where the values come from, for messages; may be null
   * @return the error handling config
   */
  public static GraphErrorHandlingConfig parse(Map<String, ?> raw, boolean strict, String parentPath) {
    // strict refuses only unknown keys; a bad value such as "maybe" passes here and fails later in
    // get.
    return new GraphErrorHandlingConfig(ConfigFields.parse(Field.class, raw, strict, parentPath));
  }

  private OnMismatch get(Field field) {
    Object value = values.get(field);
    // Absent or null falls back to the field default; otherwise a name in any case is accepted,
    // e.g. "error" gives ERROR.
    return value == null ? field.getDefaultVal() : ConfigFields.toEnum(OnMismatch.class, value);
  }

  public OnMismatch getOnPropConversion() {
    return get(Field.ON_PROP_CONVERSION);
  }

  public OnMismatch getOnTypeMismatch() {
    return get(Field.ON_TYPE_MISMATCH);
  }

  public OnMismatch getOnVectorLengthMismatch() {
    return get(Field.ON_VECTOR_LENGTH_MISMATCH);
  }
}
