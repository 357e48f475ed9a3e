/*
 * Selects a subgraph by testing edges: each edge the matcher accepts is marked kept, along with
 * both of its endpoints, so a vertex survives only if a kept edge touches it. evaluate splits the
 * vertex range into segments that run in parallel. Each segment walks the edges of its vertices
 * through a context from getEvalContext and writes into shared atomic bit sets. evaluateOn uses
 * the filter expression as the matcher.
 */
package oracle.pgx.filter.evaluation.subgraph;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.bitset.AtomicIntBitSet;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;
import oracle.pgx.runtime.util.bitset.IntBitSet;
import oracle.pgx.runtime.util.bitset.LongBitSet;

class EdgeSubgraphFilter extends SubgraphFilter {
  public EdgeSubgraphFilter(FilterExpression filterExpression) {
    super(filterExpression);
  }

  /**
   * Hook that subclasses can override to supply a different context for the segment [from, to).
   */
  protected EdgeSubgraphEvaluationContext getEvalContext(GmGraph graph, int from, int to) {
    return new EdgeSubgraphEvaluationContext(graph, from, to);
  }

  @Override
  public SubgraphFilterResult evaluateOn(GmGraph graph, DataStructureFactory dataStructureFactory) {
    return evaluate(graph, dataStructureFactory, (evaluationContext, edgeId) ->
        filterExpression.matches(evaluationContext)
    );
  }

  protected final SubgraphFilterResult evaluate(GmGraph graph, DataStructureFactory dataStructureFactory, EdgeSubgraphFilterMatcher matcher) {
    AtomicLong edgeCount = new AtomicLong(0);
    // Atomic bit sets are needed because a segment also marks destination vertices outside its own
    // range, so several threads can write the same set at once.
    final IntBitSet keepVertex = new AtomicIntBitSet(graph.numNodes());
    final LongBitSet keepEdge = new AtomicLongBitSet(graph.getNodeIdx().length(), dataStructureFactory);
    Parallel.foreach(new ThreadPool.ForEachInt(graph.numNodes()) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        final EdgeSubgraphEvaluationContext evalContext = getEvalContext(graph, from, to);
        long privateEdgeCount = 0;

        if (!evalContext.containsEdge()) {
          return;
        }
        // set edge context to first edge in [from,to) range
        evalContext.findFirstNode();

        // iterate through subgraph of [from,to) range
        while (evalContext.hasNext()) {
          long edgeIdx = evalContext.getCurrentEdgeIdx();
          if (matcher.apply(evalContext, edgeIdx)) {
            final int src = evalContext.getCurrentSrcId();
            final int dst = evalContext.getCurrentDstId();

            keepEdge.set(edgeIdx);
            ++privateEdgeCount;

            keepVertex.set(src);
            keepVertex.set(dst);
          }
          evalContext.next();
        }
        // Each segment counts in a local and adds to the shared atomic once, instead of updating
        // it for every edge.
        edgeCount.addAndGet(privateEdgeCount);
      }
    });

    return new SubgraphFilterResult(keepVertex, keepEdge, edgeCount.get());
  }
}
