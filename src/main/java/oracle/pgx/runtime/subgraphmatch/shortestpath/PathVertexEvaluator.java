/*
 * Pairs the prepared filters for the vertex at the start and at the end of a path with the
 * evaluation context used to run them on one vertex table. Either filter may be null, which the
 * path filter evaluator reads as "every vertex passes".
 */
package oracle.pgx.runtime.subgraphmatch.shortestpath;

import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverNodes;

public class PathVertexEvaluator {

  private final FilterNode pathSourceVertexFilter;
  private final FilterNode pathDestinationVertexFilter;
  /**
   * Shared by both filters; the caller loads a vertex id into it before each match.
   */
  private final EvaluationContextOverNodes pathVertexEvaluationContext;

  public PathVertexEvaluator(FilterNode pathSourceVertexFilter,
                             FilterNode pathDestinationVertexFilter,
                             EvaluationContextOverNodes pathVertexEvaluationContext) {
    this.pathSourceVertexFilter = pathSourceVertexFilter;
    this.pathDestinationVertexFilter = pathDestinationVertexFilter;
    this.pathVertexEvaluationContext = pathVertexEvaluationContext;
  }

  public EvaluationContextOverNodes getPathVertexEvaluationContext() {
    return pathVertexEvaluationContext;
  }

  public FilterNode getPathDestinationVertexFilter() {
    return pathDestinationVertexFilter;
  }

  public FilterNode getPathSourceVertexFilter() {
    return pathSourceVertexFilter;
  }
}
