/*
 * Holds, for one edge table, the prepared hop-edge filter and the evaluation context it runs in.
 * The filter is null when the query has no edge filter, and callers then let every edge pass.
 */
package oracle.pgx.runtime.subgraphmatch.shortestpath;

import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverEdges;

public class PathEdgeEvaluator {

  private final FilterNode pathEdgeFilter;
  private final EvaluationContextOverEdges pathEdgeEvaluationContext;

  public PathEdgeEvaluator(FilterNode pathEdgeFilter, EvaluationContextOverEdges pathEdgeEvaluationContext) {
    this.pathEdgeFilter = pathEdgeFilter;
    this.pathEdgeEvaluationContext = pathEdgeEvaluationContext;
  }

  public EvaluationContextOverEdges getPathEdgeEvaluationContext() {
    return pathEdgeEvaluationContext;
  }

  public FilterNode getPathEdgeFilter() {
    return pathEdgeFilter;
  }
}
