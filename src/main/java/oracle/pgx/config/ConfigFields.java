package oracle.pgx.config;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Reads the raw values of a config, keyed by the lower-case names of its fields.
 */
final class ConfigFields {

  private ConfigFields() {
  }

  static String toKey(Enum<?> field) {
    // Locale.ROOT keeps keys the same under any default locale, such as Turkish.
    return field.name().toLowerCase(Locale.ROOT);
  }

  /**
   * @param strict whether a key that names no field is refused; otherwise it is ignored
   * @param parentPath where the values come from, for messages; may be null
   * @return the given values by field; fields not given are absent
   */
  static <F extends Enum<F>> Map<F, Object> parse(Class<F> fieldType, Map<String, ?> raw,
      boolean strict, String parentPath) {
    Map<F, Object> values = new EnumMap<>(fieldType);
    for (Map.Entry<String, ?> entry : raw.entrySet()) {
      F field = null;
      // A key matches only the exact lower-case name, so "Name" matches no field.
      for (F candidate : fieldType.getEnumConstants()) {
        if (toKey(candidate).equals(entry.getKey())) {
          field = candidate;
        }
      }
      if (field != null) {
        // A key given with a null value is still stored as present.
        values.put(field, entry.getValue());
      } else if (strict) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("CONFIG_FIELD_UNKNOWN",
            entry.getKey(), parentPath == null ? fieldType.getDeclaringClass().getSimpleName() : parentPath));
      }
    }
    return values;
  }

  /** Takes an enum constant as it is, or by its name in any case. */
  static <E extends Enum<E>> E toEnum(Class<E> type, Object value) {
    if (value == null || type.isInstance(value)) {
      return type.cast(value);
    }
    // "log_warn" becomes LOG_WARN; an unknown name makes Enum.valueOf throw
    // IllegalArgumentException.
    return Enum.valueOf(type, value.toString().toUpperCase(Locale.ROOT));
  }
}
