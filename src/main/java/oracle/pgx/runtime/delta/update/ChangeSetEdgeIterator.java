package oracle.pgx.runtime.delta.update;

import java.util.List;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Handles the iteration over a previous snapshot and corresponding changes in a changeset to automatically merge the
 * correct edges into updated edge arrays: The source Graph is iterated (-> getSource* method exposes the iteration
 * positon). For each position, the methods returning the changesets are called. if the changesets <i>contain</i> values
 * for this position (node), the user knows that this node contains changes and he can decide if to call
 * <code>update</code> or <code>add</code>.
 * <p>
 * The specific implementation is responsible of copying a single node - edge fragment into the updated graph.
 * One or more changes for a single node might appear, thus methods may be called multiple times.
 */
abstract class ChangeSetEdgeIterator {

    private final IntArray sourceNodeIdx;
    private final SortedEdgeChanges sortedEdgeChanges;
    private final LongArray sourceBegin;
    /**
     * Per-node edge offsets of the updated graph, one entry per node plus a final end offset.
     */
    private final long[] targetBegin;
    private final EdgeChangeOffsets edgeChangeOffsets;

    ChangeSetEdgeIterator(GmGraph source,
                          final long[] newBegin,
                          EdgeChangeOffsets edgeChangeOffsets,
                          SortedEdgeChanges sortedEdgeChanges) {
        this.sourceBegin = source.getBegin();
        this.sourceNodeIdx = source.getNodeIdx();
        this.targetBegin = newBegin;
        this.edgeChangeOffsets = edgeChangeOffsets;
        this.sortedEdgeChanges = sortedEdgeChanges;
    }

    /**
     * update a single node-edge fragment at position <code>idx</code> and create a copy
     * in position of the target graph
     * multiple nodes are updated
     * <p>
     * DO NOT call setter in implementation of <code>update</code> because then one could
     * write the same position multiple times intentionally
     *
     * @param idx        idx to current node
     * @param from       edge idx
     * @param to         target edge idx
     */
    protected abstract void update(long idx, int from, long to);

    /**
     * add new edge-node at <code>edgeIdx</code> for <code>nodeId</code>
     * multiple nodes are updated
     * <p>
     * DO NOT call setter in implementation of <code>update</code> because then one could
     * write the same position multiple times intentionally
     *
     * @param nodeId        current node id
     * @param edgeIdx       edge position where the data of the newly added edge is available
     */
    protected abstract void add(long nodeId, int edgeIdx);

    /**
     * copy values from origin graph (<code>fromIdx</code>) to updated graph (<code>toIdx</code>) without any update.
     *
     * @param fromIdx       edge position in original graph
     * @param toIdx         edge position in updated graph
     */
    protected abstract void copy(long fromIdx, long toIdx);

    /**
     * Runs over the nodes of the updated graph, not the source graph. Segments run in parallel, so
     * update, add and copy must only write the edge positions of the node they are handling.
     */
    public final void process() {
        Parallel.foreach(new ThreadPool.ForEachInt(getTargetNumNodes()) {

            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                // One updater per segment, so no updater state is shared between threads.
                final EdgeFragmentUpdater edgeFragmentUpdater = new EdgeFragmentUpdater(ChangeSetEdgeIterator.this);
                for (int nodeId = from; nodeId < to; nodeId++) {
                    edgeFragmentUpdater.process(nodeId);
                }
            }
        });
    }

    IntArray getSourceNodeIdx() {
        return sourceNodeIdx;
    }

    List<EdgeStruct> getAddedEdges() {
        return sortedEdgeChanges.getAddedEdges();
    }

    List<EdgeStruct> getRemovedEdges() {
        return sortedEdgeChanges.getRemovedEdges();
    }

    List<EdgeStruct> getUpdatedEdges() {
        return sortedEdgeChanges.getUpdatedEdges();
    }

    long getSourceBeginFrom(int nodeId) {
        return sourceBegin.get(nodeId);
    }

    long getSourceBeginTo(int nodeId) {
        // Reads nodeId + 1, so begin arrays must hold numNodes + 1 entries; the end of one node is
        // the start of the next.
        return sourceBegin.get(nodeId + 1);
    }

    int getSourceNumNodes() {
        // Fails with ArithmeticException instead of truncating when the node count does not fit in
        // an int.
        return Math.toIntExact(sourceBegin.length() - 1L);
    }

    long getTargetBeginFrom(int nodeId) {
        return targetBegin[nodeId];
    }

    long getTargetBeginTo(int nodeId) {
        return targetBegin[nodeId + 1];
    }

    private int getTargetNumNodes() {
        return targetBegin.length - 1;
    }

    int getAddedBeginFrom(int nodeId) {
        // Prefix sums: the added edges of a node are the entries from getSumsAdded(nodeId) up to,
        // but not including, getSumsAdded(nodeId + 1).
        return edgeChangeOffsets.getSumsAdded(nodeId);
    }

    int getAddedBeginTo(int nodeId) {
        return edgeChangeOffsets.getSumsAdded(nodeId + 1);
    }

    int getUpdatedBeginFrom(int nodeId) {
        return edgeChangeOffsets.getSumsUpdated(nodeId);
    }

    int getUpdatedBeginTo(int nodeId) {
        return edgeChangeOffsets.getSumsUpdated(nodeId + 1);
    }

    int getRemovedBeginFrom(int nodeId) {
        return edgeChangeOffsets.getSumsRemoved(nodeId);
    }

    int getRemovedBeginTo(int nodeId) {
        return edgeChangeOffsets.getSumsRemoved(nodeId + 1);
    }

}
