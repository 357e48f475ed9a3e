package oracle.pgx.config;

/**
 * Cell type of the frontier history of multi-source BFS.
 */
public enum FrontierTypeStrategy {
  /** short cells; a run deeper than the short range fails. */
  SHORT,
  /** int cells from the start. */
  INT,
  /** short cells, widened to int when the levels outgrow them. */
  AUTO_GROW
}
