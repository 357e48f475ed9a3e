/*
 * Converts a directed graph into an undirected one by merging each vertex's outgoing and incoming
 * neighbor lists into one ascending list held in new offset and neighbor arrays. doMutate runs
 * fixed phases in order: a parallel pass counts the neighbors per vertex and the edge ids each
 * vertex owns, the counts are accumulated into offsets, arrays are sized, and a second parallel
 * pass repeats the same merge to write neighbors and assign edge ids. Each undirected edge gets
 * one id, owned by its lower endpoint, and its properties come from the source edges merged into
 * it. Flags can drop self loops and collapse duplicate neighbors.
 */
package oracle.pgx.runtime.mutation;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.mutations.EdgeStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.IdentityVertexKeyMapping;

/**
 * Removes the edge direction of a directed graph creating an undirected graph.
 * All edges of the directed graph will be traversable in both directions in the undirected target graph.
 *
 *
 * To convert a directed to an undirected graph we add all reversed edges of the directed graph, sort
 * the edges of each vertex in ascending order and remove multi-edges if requested.
 *
 * Note that an edge in an undirected graph is only stored once, in increasing direction, while in the directed
 * graph an edge may appear in both directions (src->dst, dst->src).
 *
 *
 */
public class Undirect extends MutatorHelper<GmGraph, UndirectedGmGraph> {

    /**
     * When set, self loops are skipped in both passes, so they never reach the target graph.
     */
    protected final boolean noSelfEdges;

    /**
     * Number of undirected edges in the result, computed from the neighbor array length once that
     * array has been allocated.
     */
    private long newEdgeCount;
    /**
     * Atomic because every worker segment adds its local self-loop count to it. It stays 0 when
     * self loops are removed.
     */
    private AtomicLong numSelfEdges;

    private Undirect(DataStructureFactory dataStructureFactory, GmGraph source, UndirectedGmGraph target, boolean noSelfEdges, boolean noMultiEdges,
            boolean inPlace, PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels, EdgeStrategy edgeStrategy) {
        super(dataStructureFactory, target, source, vertexProps, edgeProps, vertexLabels, edgeLabels, edgeStrategy, noMultiEdges);
        this.inPlace = inPlace;
        this.noSelfEdges = noSelfEdges;
        this.newEdgeCount = 0;
        this.numSelfEdges = new AtomicLong(0);
        // Reverse edges must exist because SortedNeighborIterator reads rBegin, rNodeIdx and
        // eRev2Idx from the source.
        source.makeReverseEdges();
        // One slot per entry of the source begin array: slot v + 1 first holds vertex v's neighbor
        // count.
        this.newBegin = new long[Math.toIntExact(source.getBegin().length())];
    }

    public static MutationResult<UndirectedGmGraph> undirect(DataStructureFactory dataStructureFactory, GmGraph g, boolean noMultiEdges, boolean noSelfEdges, boolean inPlace) {
        // Derives the default edge strategy from the two flags and passes no properties or labels.
        return undirect(dataStructureFactory, g, noMultiEdges, noSelfEdges, inPlace, null, null, null, null,
                EdgeStrategy.getDefaultMultiEdgeHandler(noMultiEdges, noSelfEdges));
    }
    public static MutationResult<UndirectedGmGraph> undirect(DataStructureFactory dataStructureFactory, GmGraph g, MutationStrategy mutationStrategy, PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabels) {
        // Removing vertices is not supported here, so this strategy flag is rejected before any
        // work is done.
        if (mutationStrategy.isNoTrivialVertices()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("REMOVAL_OF_TRIVIAL_VERTICES_NOT_SUPPORTED"));
        }
        return undirect(dataStructureFactory, g, mutationStrategy.isNoMultiEdges(), mutationStrategy.isNoSelfEdges(), mutationStrategy.isInPlace(), vertexProps, edgeProps, vertexLabels, edgeLabels, mutationStrategy.getEdgeStrategy());
    }


    public static MutationResult<UndirectedGmGraph> undirect(DataStructureFactory dataStructureFactory, GmGraph g, boolean noMultiEdges, boolean noSelfEdges, boolean inPlace, PropertyMap vertexProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabels, EdgeStrategy edgeStrategy) {
        // A graph that is already undirected needs no merging and is only simplified according to
        // the flags.
        if(!g.isDirected()) {
            return Simplifier.simplify(dataStructureFactory, (UndirectedGmGraph) g, noMultiEdges, noSelfEdges, false, inPlace, vertexProps, edgeProps, vertexLabels, edgeLabels);
        }
        // try-with-resources closes the mutator once mutate returns or throws.
        try (Undirect undirect = new Undirect(dataStructureFactory, g, new UndirectedGmGraph(dataStructureFactory), noSelfEdges, noMultiEdges, inPlace, vertexProps, edgeProps, vertexLabels, edgeLabels, edgeStrategy)) {
            return undirect.mutate();
        }
    }

    @Override
    protected void doMutate() {
        // Phase order matters: counting must finish before offsets exist, offsets before
        // allocation, and allocation before edges are written.
        determineNumUndirectedEdgesPerNode();
        computeNewBegin();
        allocateNewArrays();
        calculateNumEdges();
        allocateEdgeProperties(newEdgeCount);
        createUndirectedEdges();
        calculateBackwardEdgeIds();
        updateVertexValues(source.numNodes());
        updateGraph();
    }

    private void allocateNewArrays() {
        // After accumulation, the last entry of newBegin is the total number of neighbor slots
        // across all vertices.
        newNodeIdx = getDataStructureFactory().allocateIntArray(newBegin[newBegin.length - 1], Initialize.NO_INIT);
        newIdxToEdgeId = getDataStructureFactory().allocateLongArray(newNodeIdx.length(), Initialize.NO_INIT);
    }

    private void determineNumUndirectedEdgesPerNode() {
        Parallel.foreach(new ThreadPool.ForEachInt(source.numNodes()) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                // Walk through the directed graph and count for each vertex the number of undirected neighbors (forward and reverse edges merged)
                // newBegin[v + 1] contains #out(v) + #in(v) - #mi(v)
                // beginEdgeIds[v + 1] contains the number of those neighbors whose id is not smaller than v
                SortedNeighborIterator vertices = new SortedNeighborIterator(Undirect.this.source, from, to - 1);
                // Counted per segment and published once at the end to avoid contention on the
                // atomic.
                long localNumSelfEdges = 0;
                while (vertices.hasNextVertex()) {
                    int last = -1;
                    int curNode = vertices.nextVertex();
                    while (vertices.hasNextNeighbor()) {
                        int dest = vertices.nextNeighbor();
                        // Duplicates come out of the merge consecutively, so comparing with the
                        // last kept neighbor is enough to detect them.
                        if (noMultiEdges && isMultiEdge(dest, last)) {
                            continue;
                        }
                        if (isSelfEdge(curNode, dest)) {
                            if (noSelfEdges) {
                                continue;
                            } else {
                                localNumSelfEdges++;
                            }
                        }
                        // last is updated only for kept neighbors, so runs of duplicates collapse
                        // to one entry.
                        last = dest;
                        newBegin[curNode + 1]++;
                        // Only neighbors with dest >= curNode are given an edge id at this vertex,
                        // so each undirected edge is counted once. For example, edge 2–5 is
                        // counted at vertex 2 but not at vertex 5.
                        if (haveToUpdateEdge(curNode, dest)) {
                            beginEdgeIds[curNode + 1]++;
                        }
                    }
                }
                if (!noSelfEdges) {
                    numSelfEdges.addAndGet(localNumSelfEdges);
                }
            }
        });

    }

    private void computeNewBegin() {
        accumulateBeginArrays();
    }

    private void calculateNumEdges() {
        if (noSelfEdges) {
            // Every kept undirected edge appears at both endpoints, so the slot count is twice the
            // edge count.
            newEdgeCount = newNodeIdx.length() / 2;
        } else {
            // A self loop fills only one slot. For example, 7 slots with 1 self loop give (7 - 1)
            // / 2 + 1 = 4 edges.
            newEdgeCount = (newNodeIdx.length() - numSelfEdges.get()) / 2 + numSelfEdges.get();
        }
    }

    /**
     * Iterate over the directed graph and insert the neighbors of each vertex
     * (forward edges and reverse edges interleaved), and update
     * the edge properties accordingly.
     */
    private void createUndirectedEdges() {
        // Add forward edges and reverse edges to corresponding new vertex and set edge properties
        Parallel.foreach(new ThreadPool.ForEachInt(source.numNodes()) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                SortedNeighborIterator vertices = new SortedNeighborIterator(Undirect.this.source, from, to - 1);
                // Each segment starts at its first vertex's offset, so segments write disjoint
                // ranges of newNodeIdx.
                long curIdx = newBegin[from];
                while (vertices.hasNextVertex()) {
                    int last = -1;
                    int curNode = vertices.nextVertex();
                    // Edge ids for this vertex continue from its accumulated owned-edge count.
                    long curId = beginEdgeIds[curNode];
                    long pickedId = -1;
                    while (vertices.hasNextNeighbor()) {
                        int dest = vertices.nextNeighbor();
                        if (noSelfEdges && isSelfEdge(curNode, dest)) {
                            continue;
                        }
                        // A duplicate at the owning endpoint is folded into the edge id just
                        // assigned (curId - 1). At the other endpoint the duplicate is simply
                        // dropped, because its properties are handled where the edge is owned.
                        if (noMultiEdges && isMultiEdge(dest, last)) {
                            if (haveToUpdateEdge(curNode, dest)) {
                                pickedId = edgePropertyUpdater.update(curId - 1, pickedId, vertices.getEdgeId());
                            }
                            continue;
                        }
                        last = dest;
                        if (haveToUpdateEdge(curNode, dest)) {
                            // Finishes the previous owned edge's properties before a new id is
                            // started.
                            edgePropertyUpdater.completePrevious(curId - 1, pickedId);
                            // Only owned slots receive an edge id in this pass. Slots with dest <
                            // curNode are not set here.
                            newIdxToEdgeId.set(curIdx, curId);
                            pickedId = edgePropertyUpdater.init(curId, vertices.getEdgeId());
                            curId++;
                        }
                        newNodeIdx.set(curIdx++, dest);
                    }
                    // Completes the last owned edge of this vertex, which no later neighbor would
                    // otherwise finish.
                    edgePropertyUpdater.completePrevious(curId - 1, pickedId);
                }
            }
        });
    }

    private boolean haveToUpdateEdge(int curNode, int dest) {
        // Self loops count as owned, so each one gets exactly one id.
        return dest >= curNode;
    }

    /**
     * Walks the vertices from startNode to endNode inclusive. For each vertex it merges the
     * forward list (nodeIdx) and the reverse list (rNodeIdx) by destination, so the output is
     * ascending when both lists are sorted.
     */
    private static class SortedNeighborIterator {

        private final LongArray begin;
        private final LongArray rBegin;
        private final IntArray nodeIdx;
        private final IntArray rNodeIdx;
        private final int endNode;

        private final LongArray eRev2Idx;

        private int curNode;
        private long beginIdx, rBeginIdx;
        private long endIdx, rEndIdx;
        /**
         * Source edge id of the neighbor returned last: a forward edge's index, or the forward
         * index mapped through eRev2Idx for a reverse entry.
         */
        private long lastEdgeId;

        SortedNeighborIterator(GmGraph directedGmGraph, int startNode, int endNode) {
            this.begin = directedGmGraph.getBegin();
            this.rBegin = directedGmGraph.getRBegin();
            this.nodeIdx = directedGmGraph.getNodeIdx();
            this.rNodeIdx = directedGmGraph.getRNodeIdx();
            // Starts one before startNode so the first nextVertex call lands on startNode.
            this.curNode = startNode - 1;
            this.endNode = endNode;
            this.eRev2Idx = directedGmGraph.getERev2Idx();
        }

        int nextNeighbor() {
            // Caller must check hasNextNeighbor first. The final else branch assumes that reverse
            // entries remain.
            if (beginIdx < endIdx && rBeginIdx < rEndIdx) {
                int forwardDest = nodeIdx.get(beginIdx);
                int reverseDest = rNodeIdx.get(rBeginIdx);
                // On ties the forward edge goes first, so u->v and v->u yield v twice in a row,
                // where duplicate detection can see it.
                if (forwardDest <= reverseDest) {
                    this.lastEdgeId = beginIdx;
                    ++beginIdx;
                    // A self loop also appears in the vertex's own reverse list, so that copy is
                    // skipped and the loop yields a single neighbor.
                    if (isSelfEdge(forwardDest, curNode)) {
                        ++rBeginIdx;
                    }
                    return forwardDest;
                } else {
                    this.lastEdgeId = eRev2Idx.get(rBeginIdx);
                    ++rBeginIdx;
                    return reverseDest;
                }
            } else if (beginIdx < endIdx) {
                this.lastEdgeId = beginIdx;
                return nodeIdx.get(beginIdx++);
            } else {
                this.lastEdgeId = eRev2Idx.get(rBeginIdx);
                return rNodeIdx.get(rBeginIdx++);
            }
        }

        long getEdgeId() {
            return lastEdgeId;
        }

        boolean hasNextNeighbor() {
            return beginIdx < endIdx || rBeginIdx < rEndIdx;
        }

        int nextVertex() {
            ++curNode;
            beginIdx = begin.get(curNode);
            endIdx = begin.get(curNode + 1);
            rBeginIdx = rBegin.get(curNode);
            rEndIdx = rBegin.get(curNode + 1);
            return curNode;
        }

        boolean hasNextVertex() {
            return curNode < endNode;
        }
    }

    /**
     * Writes the new graph data into the undirected target graph.
     */
    private void updateGraph() {
        // Self-loop count is 0 when self loops were dropped.
        target.overrideGraphData(newBegin, newNodeIdx, newIdxToEdgeId, newEdgeCount, null, numSelfEdges.get());
        // Neighbor lists were written in ascending merge order.
        target.overrideSemiSorted(true);
        // In place, the target adopts the old vertex key mapping before the source is reset to an
        // identity mapping and closed.
        if (inPlace) {
            target.overrideVertexKeyMapping(oldVertexKeyMapping);
            source.overrideVertexKeyMapping(new IdentityVertexKeyMapping(source));
            source.close();
        }
    }
}
