/*
 * Base for graph evaluation contexts; it reads the graph's edge id getter once at construction and
 * keeps it for subclasses.
 */
package oracle.pgx.filter.evaluation;

import oracle.pgx.runtime.GmGraph;

/**
 * Implementation of the EvaluationContext
 *
 */
public abstract class GraphEvaluationContext extends AbstractGraphEvaluationContext {
  protected final GmGraph.EdgeIdGetter edgeIdGetter;

  public GraphEvaluationContext(GmGraph graph) {
    super(graph);
    this.edgeIdGetter = graph.getEdgeIdGetter();
  }
}
