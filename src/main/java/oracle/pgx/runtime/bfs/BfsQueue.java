package oracle.pgx.runtime.bfs;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;

/**
 * Queue for BFS traversal
 */
public abstract class BfsQueue implements MemoryResource {

    /**
     * The threshold for switching from SMALL to QUE. The same setting is also passed to the
     * context as its single-thread threshold.
     */
    protected final int threshold1;
    /**
     * The read-based threshold that controls the switch from push to scan.
     */
    protected final int threshold2;
    /**
     * The batch size used when iterating the queue in parallel tasks.
     */
    protected final int iterateQueBatchSize;

    /**
     * A fractional threshold, unlike the integer thresholds above, that governs the switch into
     * parent read-based RRD mode.
     */
    protected final double rrdThreshold;

    protected BfsQueue(RuntimeConfig config) {
        this.threshold1 = config.getBfsThresholdSingleThreaded();
        this.threshold2 = config.getBfsThresholdReadBased();
        this.iterateQueBatchSize = config.getBfsIterateQueTaskSize();
        this.rrdThreshold = config.getBfsThresholdParentReadBased();
    }

    /**
     * Adds a vertex to the queue.
     *
     * @param vertexTableIndex vertex table id the vertex belongs to
     * @param vertex vertex id in its vertex table
     */
    protected abstract void add(int vertexTableIndex, int vertex);

    /**
     * Sets a vertex on the queue at a specific position (for vertices added in parallel)
     *
     * @param id id to store the vertex
     * @param vertexTableIndex vertex table id the vertex belongs to
     * @param vertex vertex id in its vertex table
     */
    protected abstract void set(long id, int vertexTableIndex, int vertex);

    /**
     * Gets a vertex from the queue
     *
     * @param vertexTableIndex vertex table id the vertex belongs to
     * @param idx id of the vertex in the queue
     */
    protected abstract int get(int vertexTableIndex, int idx);

    /**
     * Adds a vertex to the "local-next" queue, to be merged after finishing level
     *
     * @param vertexTableIndex vertex table id the vertex belongs to
     * @param vertex vertex id in its vertex table
     */
    protected abstract void addLocal(int vertexTableIndex, int vertex);

    /**
     * Gets a vertex from the queue for the current level
     *
     * @param vertexTableIndex vertex table id the vertex belongs to
     * @param idx id of the vertex in the queue
     */
    protected abstract int getForCurrentLevel(int vertexTableIndex, int idx);

    /**
     * Do initialization right before starting BFS
     */
    protected abstract void prepare();

    /**
     * Resize queue in SMALL mode (for a switch to QUE mode)
     */
    protected abstract void resize();

    /**
     * Called after thread local execution to merge thread locals into the "next" queue
     */
    protected abstract void finishThread();

    /**
     * Finish the current level
     *
     * @param preservePrev whether to keep the previous level
     */
    protected abstract void doEndOfLevel(boolean preservePrev);

    /**
     * @param level
     * @return whether the queue is sorted for a given BFS level
     */
    protected abstract boolean isQueueRoundAtLevel(int level);

    /**
     * @return size of the next level
     */
    protected abstract int getNextCount();

    /**
     * Increments the next count for a given vertex table id with the given value
     *
     * @param vertexTableIndex vertex table id the vertex belongs to
     * @param count increment
     */
    protected abstract void addToNextCount(int vertexTableIndex, int count);

    /**
     * Executes a callback for each vertex in the current queue (for fw SMALL mode)
     *
     * @param callback callback function
     */
    protected abstract void forEachCurrentVertexSmall(
            TraversalContext.VertexTableCallback<TraversalContext.VertexCallback> callback)
            throws InterruptedException;

    /**
     * Executes a callback for each vertex in the current queue (for fw QUE and Q2R mode)
     *
     * @param callback callback function
     */
    protected abstract void forEachCurrentVertex(
            TraversalContext.VertexTableCallback<TraversalContext.VertexIteratorCallback> callback)
            throws InterruptedException;

    /**
     * Executes a callback for each vertex in the queue at the given level (for REV mode)
     *
     * @param fLevel current level
     * @param callback callback function
     */
    protected abstract void forEachVertexAtLevel(int fLevel,
            TraversalContext.VertexTableCallback<TraversalContext.VertexIteratorCallback> callback)
            throws InterruptedException;

    /**
     * @return whether threshold from SMALL to QUE is reached.
     */
    protected abstract boolean queThresholdReached();

    /**
     * @return whether threshold from QUE to Q2R is reached.
     */
    protected abstract boolean rdThresholdReached();

    /**
     * @return whether threshold for switching to RRD (or RD) is reached.
     */
    protected abstract boolean rrdThresholdReached();

    /**
     * @return whether threshold for switching back to QUE (from RD/RRD) is reached.
     */
    protected abstract boolean backToQueThresholdReached();
}
