package oracle.pgx.config;

/**
 * What a loader does when a value does not fit its property.
 */
public enum OnMismatch {
  SILENT,
  LOG_WARN,
  /**
   * Default of ON_PROP_CONVERSION; the other two error handling fields default to ERROR.
   */
  LOG_WARN_ONCE,
  ERROR
}
