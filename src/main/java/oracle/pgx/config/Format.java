package oracle.pgx.config;

/**
 * Graph formats.
 */
public enum Format {
  PG,
  ADJ_LIST
}
