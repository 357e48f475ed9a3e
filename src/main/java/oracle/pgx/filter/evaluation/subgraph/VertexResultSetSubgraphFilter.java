/*
 * Keeps exactly the vertices in a given collection and, through the inherited vertex evaluation,
 * every edge whose endpoints are both in it.
 */
package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class VertexResultSetSubgraphFilter extends VertexSubgraphFilter {
  private final VertexCollection vertices;

  public VertexResultSetSubgraphFilter(VertexCollection vertices) {
    // No expression is needed because the matcher below tests collection membership instead.
    super(null);
    this.vertices = vertices;
  }

  @Override
  public SubgraphFilterResult evaluateOn(GmGraph g, DataStructureFactory dataStructureFactory) {
    return evaluate(g, dataStructureFactory, (evaluationContext, vertexId) ->
        vertices.contains(vertexId)
    );
  }
}
