/*
 * Subclasses fill in newBegin (first as per-vertex edge counts), newNodeIdx (destinations),
 * newIdxToEdgeId and newEdgeCount. They then turn the counts into offsets with
 * accumulateBeginArrays and install the result with overrideGraphData. For undirected graphs each
 * edge is stored once per direction, and calculateBackwardEdgeIds gives the copy stored at the
 * larger endpoint the edge id already assigned at the smaller one.
 */
package oracle.pgx.runtime.mutation;

import oracle.pgx.common.mutations.EdgeStrategy;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.BinarySearch;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Base class for mutators that rebuild the begin/node-index arrays of a graph
 * and install them into the target graph.
 */
public abstract class MutatorHelper<SG extends GmGraph, TG extends GmGraph> extends Mutator<SG, TG> {
    protected final boolean noMultiEdges;
    protected final boolean isUndirected;
    protected long[] newBegin;
    protected final long[] beginEdgeIds;
    protected LongArray newIdxToEdgeId;
    protected IntArray newNodeIdx;
    protected long newEdgeCount;

    public MutatorHelper(DataStructureFactory dataStructureFactory, TG target, SG source,
        PropertyMap vertexProps, PropertyMap edgeProps,
        GmSetProperty<String> labels, GmStringProperty edgeLabels,
        EdgeStrategy edgeStrategy,
        boolean noMultiEdges) {
        super(dataStructureFactory, target, source, vertexProps, edgeProps, labels, edgeLabels, edgeStrategy);
        // Only undirected targets get this array, sized like the source begin array; for directed
        // targets it stays null, and accumulateBeginArray skips null.
        beginEdgeIds = target.isDirected() ? null : new long[Math.toIntExact(source.getBegin().length())];
        this.noMultiEdges = noMultiEdges;
        isUndirected = !source.isDirected();
    }

    @SuppressWarnings("unchecked")
    static <G extends GmGraph> G getGraphOfSameType(G source, DataStructureFactory dataStructureFactory) {
        // The class is compared exactly, so any class other than GmGraph is treated as
        // UndirectedGmGraph, with the assertion checked only when assertions are enabled.
        if (source.getClass() == GmGraph.class) {
            return (G) new GmGraph(dataStructureFactory);
        }
        assert source.getClass() == UndirectedGmGraph.class : "Unsupported version of GmGraph";
        return (G) new UndirectedGmGraph(dataStructureFactory);
    }

    /**
     * Computes edge ids for the edges at the backward indices.
     */
    protected void calculateBackwardEdgeIds() {
        // Each vertex's neighbor list is processed on its own, so vertex ids 0 to newBegin.length
        // - 2 can be split across threads.
        Parallel.foreach(new ThreadPool.ForEachInt(newBegin.length - 1) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                for (int curNode = from; curNode < to; ++curNode) {
                    int last = -1;
                    long lastSrcIdx = 0;
                    for (long idx = newBegin[curNode]; idx < newBegin[curNode + 1]; idx++) {
                        int dest = newNodeIdx.get(idx);
                        // This relies on each neighbor list being sorted by destination, so the
                        // first destination at or above curNode, including a self-loop, ends the
                        // backward part of the list.
                        if (dest >= curNode) {
                            break; // only edges to smaller vertex ids are backward edges
                        }
                        final long srcIdx;
                        // If vertex 5 has two edges to vertex 2, the first one finds position p
                        // where 5 appears in 2's list, and the second reuses p + 1, because 2's
                        // list also holds both copies next to each other.
                        if (!noMultiEdges && Mutator.isMultiEdge(dest, last)) {
                            // Multi-edges here.
                            // This works because we assume that edges are sorted by destination vertex id
                            srcIdx = lastSrcIdx + 1;
                        } else {
                            srcIdx = findSrcIdx(curNode, dest);
                        }
                        // The matching entry lies in the list of the smaller vertex dest, where
                        // curNode is a forward edge whose id is already set, so both directions
                        // end up with the same id.
                        long edgeId = newIdxToEdgeId.get(srcIdx);
                        newIdxToEdgeId.set(idx, edgeId);
                        last = dest;
                        lastSrcIdx = srcIdx;
                    }
                }
            }
        });
    }

    private long findSrcIdx(int curNode, int dest) {
        long startIdx = newBegin[dest];
        long endIdx = newBegin[dest + 1];
        // Lists longer than 16 entries use lowerBound. Shorter ones are scanned linearly, which
        // requires curNode to appear in dest's list.
        if (endIdx - startIdx > 16L) {
            return BinarySearch.lowerBound(newNodeIdx, startIdx, endIdx, curNode);
        } else {
            long finalSrcIdx;
            for (finalSrcIdx = startIdx; newNodeIdx.get(finalSrcIdx) != curNode; finalSrcIdx++) {
                // Linear search for short neighbor lists
            }
            return finalSrcIdx;
        }
    }

    protected void accumulateBeginArrays() {
        accumulateBeginArray(newBegin);
        accumulateBeginArray(beginEdgeIds);
    }

    /**
     * Turns the per-vertex counts in the given array into an in-place prefix sum.
     *
     * @param begin the array to accumulate
     */
    protected void accumulateBeginArray(long[] begin) {
        if (begin == null) {
            return;
        }
        // For example, the counts [2, 0, 3, 1] become [2, 2, 5, 6].
        for (int i = 0; i < begin.length - 1; i++) {
            begin[i + 1] += begin[i];
        }
    }

    protected void overrideGraphData() {
        if (isUndirected) {
            ((UndirectedGmGraph) target).overrideGraphData(newBegin, newNodeIdx, newIdxToEdgeId,
                newEdgeCount, null, 0L);
        } else {
            // The reverse flag is cleared so that makeReverseEdges builds the reverse arrays again
            // from the new forward data.
            target.overrideGraphData(newBegin, newNodeIdx);
            // Reverse edges are rebuilt from the new forward arrays.
            target.overrideReverseEdge(false);
            target.makeReverseEdges();
        }
        // Both branches mark the target as semi-sorted, the same ordering by destination that the
        // backward edge id lookup depends on.
        target.overrideSemiSorted(true);
    }
}
