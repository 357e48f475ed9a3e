package oracle.pgx.runtime.subgraphmatch;

/**
 * Per-edge predicate, looked up per edge table and direction by EdgeMatchOperator.
 */
public interface EdgeMatcher {

  /**
   * Determines if the given edge matches.
   *
   * @param edgeId
   *          id of the edge.
   * @return true if the edge matches.
   */
  boolean match(long edgeId);
}
