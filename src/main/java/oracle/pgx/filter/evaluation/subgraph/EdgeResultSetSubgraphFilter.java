/*
 * Keeps the edges whose edge index is contained in the given EdgeCollection. The inherited
 * evaluate is driven with a membership predicate instead of an expression, so no expression is
 * passed to the superclass.
 */
package oracle.pgx.filter.evaluation.subgraph;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class EdgeResultSetSubgraphFilter extends EdgeSubgraphFilter {
  private final EdgeCollection edges;

  public EdgeResultSetSubgraphFilter(final EdgeCollection edges) {
    super(null);
    this.edges = edges;
  }

  @Override
  public SubgraphFilterResult evaluateOn(GmGraph graph, DataStructureFactory dataStructureFactory) {
    return evaluate(graph, dataStructureFactory, (evaluationContext, edgeIdx) -> edges.contains(edgeIdx));
  }
}
