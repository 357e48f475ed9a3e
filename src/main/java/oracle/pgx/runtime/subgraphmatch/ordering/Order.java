package oracle.pgx.runtime.subgraphmatch.ordering;

/**
 * Order to apply to the results.
 */
public enum Order {
  /** Ascending order. */
  ASCENDING,
  /** Descending order. */
  DESCENDING
}
