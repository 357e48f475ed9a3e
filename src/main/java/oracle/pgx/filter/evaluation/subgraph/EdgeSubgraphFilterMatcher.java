/*
 * Decides for one edge, given its context and index, whether it is kept.
 */
package oracle.pgx.filter.evaluation.subgraph;

public interface EdgeSubgraphFilterMatcher {

  boolean apply(EdgeSubgraphEvaluationContext evaluationContext, long edgeId);

}
