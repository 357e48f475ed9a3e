package oracle.pgx.runtime.subgraphmatch;

/**
 * This class is used by NeighborMatchOperator to match node values.
 */
public interface NeighborMatcher {

  /**
   * Returns true if neighbor node {@code nid} can be matched
   */
  boolean match(int nid, long edgeid);

}
