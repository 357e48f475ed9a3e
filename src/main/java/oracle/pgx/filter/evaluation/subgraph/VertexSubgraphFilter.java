/*
 * Selects a subgraph by testing each vertex, then keeping every edge whose source and destination
 * were both kept. Evaluation runs two parallel passes over the vertex range in a fixed order:
 * markKeepVertices fills keepVertex through the matcher, then markKeepEdges reads it to mark and
 * count edges. evaluateOn uses the filter expression as the matcher, and subclasses can call
 * evaluate with their own.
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

class VertexSubgraphFilter extends SubgraphFilter {
    public VertexSubgraphFilter(FilterExpression filterExpression) {
        super(filterExpression);
    }

    @Override
    public SubgraphFilterResult evaluateOn(GmGraph g, DataStructureFactory dataStructureFactory) {
        return evaluate(g, dataStructureFactory, (evaluationContext, vertexId) -> filterExpression.matches(evaluationContext));
    }

    protected SubgraphFilterResult evaluate(GmGraph g, DataStructureFactory dataStructureFactory, VertexSubgraphFilterMatcher filterMatcher) {
        final IntBitSet keepVertex = new AtomicIntBitSet(g.numNodes());
        final LongBitSet keepEdge = new AtomicLongBitSet(g.getNodeIdx().length(), dataStructureFactory);

        // Must finish before the edge pass, which reads the bit of any destination vertex,
        // including vertices from other segments.
        markKeepVertices(g, keepVertex, filterMatcher);
        long edgeCount = markKeepEdges(g, keepVertex, keepEdge);
        return new SubgraphFilterResult(keepVertex, keepEdge, edgeCount);
    }

    /**
     * For example, with edges 0->1 and 1->2 and kept vertices {0, 1}, only edge 0->1 is marked and
     * the method returns 1.
     */
    private long markKeepEdges(GmGraph graph, IntBitSet keepVertex, LongBitSet keepEdge) {
        AtomicLong edgeCount = new AtomicLong(0);
        Parallel.foreach(new ThreadPool.ForEachInt(graph.numNodes()) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                long privateEdgeCount = 0;
                for (int n = from; n < to; ++n) {
                    if (keepVertex.get(n)) {
                        // Edge slots from begin(n) up to begin(n + 1) are the outgoing edges of n,
                        // and nodeIdx(e) gives each one's destination.
                        for (long e = graph.begin(n); e < graph.begin(n + 1); ++e) {
                            int dst = graph.nodeIdx(e);
                            if (keepVertex.get(dst)) {
                                keepEdge.set(e);
                                ++privateEdgeCount;
                            }
                        }
                    }
                }
                // Segment counts are summed once per segment to avoid an atomic update per edge.
                edgeCount.addAndGet(privateEdgeCount);
            }
        });
        return edgeCount.get();
    }

    private void markKeepVertices(GmGraph graph, IntBitSet keepVertex, VertexSubgraphFilterMatcher filterMatcher) {
        Parallel.foreach(new ThreadPool.ForEachInt(graph.numNodes()) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                final VertexSubgraphEvaluationContext evalContext = new VertexSubgraphEvaluationContext(graph, from, to);
                while (evalContext.hasNext()) {
                    int vertexId = evalContext.getCurrentNodeId();
                    if (filterMatcher.apply(evalContext, vertexId)) {
                        keepVertex.set(vertexId);
                    }
                    evalContext.next();
                }
            }
        });
    }

}
