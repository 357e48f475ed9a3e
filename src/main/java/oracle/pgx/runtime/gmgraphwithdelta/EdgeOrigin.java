package oracle.pgx.runtime.gmgraphwithdelta;

/**
 * Keeps track of an edge's origin, i.e. whether an edge was part of the original graph, or it was
 * added or removed.
 */
public enum EdgeOrigin {
  /**
   * Edge was part of this graph from the beginning.
   */
  SOURCE,
  /**
   * Edge was added to the graph.
   */
  ADDED,
  /**
   * Edge was removed from the graph.
   */
  REMOVED
}
