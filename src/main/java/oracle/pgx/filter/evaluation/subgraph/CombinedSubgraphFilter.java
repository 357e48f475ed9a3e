/*
 * Builds a subgraph filter for a binary graph filter operation by creating a subgraph filter for
 * each operand with the same prepare context. Evaluation runs the left filter and then the right
 * filter on the same graph. The two results are merged element by element, using AND for
 * intersection and OR for union. The merge overwrites the left result's vertex and edge bitsets in
 * place and returns them in a new result with a recomputed kept-edge count. The right result is
 * closed once the merge finishes.
 */
package oracle.pgx.filter.evaluation.subgraph;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.api.filter.BinaryGraphFilterOperation;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.bitset.IntBitSet;
import oracle.pgx.runtime.util.bitset.LongBitSet;

/**
 * A {@link SubgraphFilter} that combines the results of a left and a right filter by union or intersection.
 */
final class CombinedSubgraphFilter extends SubgraphFilter {
    private final SubgraphFilter left;
    private final SubgraphFilter right;
    /**
     * Chosen once at construction from the operation type and used for both the vertex merge and
     * the edge merge.
     */
    private final ValueCombiner combiner;

    private interface ValueCombiner {
        boolean combine(boolean v1, boolean v2);
    }

    private static final class IntersectionCombiner implements ValueCombiner {
        public boolean combine(boolean v1, boolean v2) {
            return v1 && v2;
        }
    }

    private static final class UnionCombiner implements ValueCombiner {
        public boolean combine(boolean v1, boolean v2) {
            return v1 || v2;
        }
    }

    private static ValueCombiner getCombinerForFilterType(FilterType type) {
        switch (type) {
            case INTERSECTION:
                return new IntersectionCombiner();
            case UNION:
                return new UnionCombiner();
            default:
                // Only INTERSECTION and UNION are combinable; any other type throws
                // IndexOutOfBoundsException.
                throw new IndexOutOfBoundsException();
        }
    }

    private CombinedSubgraphFilter(final SubgraphFilter left, final SubgraphFilter right, final FilterType type) {
        // No expression is passed, because evaluateOn never evaluates one itself; it only merges
        // the results of the left and right filters.
        super(null);
        this.left = left;
        this.right = right;
        this.combiner = getCombinerForFilterType(type);
    }

    protected static SubgraphFilter createFromGraphFilter(BinaryGraphFilterOperation filter, PrepareContext context) {
        SubgraphFilter left = SubgraphFilter.createFromGraphFilter(filter.getLeftFilter(), context);
        SubgraphFilter right = SubgraphFilter.createFromGraphFilter(filter.getRightFilter(), context);

        return new CombinedSubgraphFilter(left, right, filter.getType());
    }

    @Override
    public SubgraphFilterResult evaluateOn(GmGraph g, DataStructureFactory dataStructureFactory) {
        // The left result is not closed here, because its bitsets become part of the returned
        // result; only the right result is closed, after merge returns.
        SubgraphFilterResult leftResult = left.evaluateOn(g, dataStructureFactory);
        try (SubgraphFilterResult rightResult = right.evaluateOn(g, dataStructureFactory)) {
            return merge(leftResult, rightResult);
        }
    }

    private SubgraphFilterResult merge(SubgraphFilterResult left, SubgraphFilterResult right) {
        IntBitSet leftKeepNode = left.getKeepVertex();
        IntBitSet rightKeepNode = right.getKeepVertex();
        LongBitSet leftKeepEdge = left.getKeepEdge();
        LongBitSet rightKeepEdge = right.getKeepEdge();

        // Both sides were evaluated on the same graph, and the loops below index both bitsets with
        // the same i over the left length.
        assert (leftKeepNode.length() == rightKeepNode.length());
        assert (leftKeepEdge.length() == rightKeepEdge.length());

        Parallel.foreach(new ThreadPool.ForEachInt(leftKeepNode.length()) {
            @Override
            @LoopName("MergeKeepNode")
            public void doSegment(int from, int to) throws InterruptedException {
                for (int i = from; i < to; i++) {
                    // For union, left false and right true sets bit i; for intersection, left true
                    // and right false clears it. The result is written back into the left bitset.
                    if (combiner.combine(leftKeepNode.get(i), rightKeepNode.get(i))) {
                        leftKeepNode.set(i);
                    } else {
                        leftKeepNode.clear(i);
                    }
                }
            }
        });

        // Shared across segments; each segment counts its kept edges in a local variable and adds
        // to the counter once, which keeps contention to one atomic update per segment.
        AtomicLong newKeepEdgeCount = new AtomicLong(0);
        Parallel.foreach(new ThreadPool.ForEachLong(leftKeepEdge.length()) {
            @Override
            @LoopName("MergeKeepEdge")
            public void doSegment(long from, long to) throws InterruptedException {
                long privateKeepEdge = 0;
                for (long i = from; i < to; i++) {
                    final boolean combinedValue = combiner.combine(leftKeepEdge.get(i), rightKeepEdge.get(i));
                    if (combinedValue) {
                        leftKeepEdge.set(i);
                        ++privateKeepEdge;
                    } else {
                        leftKeepEdge.clear(i);
                    }
                }
                newKeepEdgeCount.addAndGet(privateKeepEdge);
            }

        });

        // Example: a union of kept edges {0,1} and {1,2} out of 4 edges leaves bits 0, 1 and 2 set
        // and a count of 3.
        return new SubgraphFilterResult(leftKeepNode, leftKeepEdge, newKeepEdgeCount.get());
    }
}
