/*
 * Decides for one vertex, given its context and id, whether it is kept.
 */
package oracle.pgx.filter.evaluation.subgraph;

interface VertexSubgraphFilterMatcher {

  boolean apply(VertexSubgraphEvaluationContext evaluationContext, int vertexId);

}
