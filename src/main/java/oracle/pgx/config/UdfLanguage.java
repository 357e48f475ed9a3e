package oracle.pgx.config;

/**
 * Languages user-defined functions can be written in.
 */
public enum UdfLanguage {
  /**
   * These are the values the language field of a function config is converted to.
   */
  JAVA,
  JAVASCRIPT
}
