package oracle.pgx.runtime.bfs;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToLongBiFunction;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.FrontierTypeStrategy;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.bfs.util.FrontierHistory;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Base class for implementing (up to) 64 breadth-first-searches (BFS) in parallel. 
 * 
 * Each BFS performs two phases:
 * <ol>
 *     <li>Forward phase: In this phase visitFw() is called for each node v, and batch b, which is
 *     discovered from the root of BFS b.</li>
 *     <li>Reverse phase: After all nodes have been visited in the forward phase, the reverse phase
 *     starts. In reverse BFS order, visitRv() is called for each node. Additionally, getParentNode()
 *     can be called in this phase to retrieve the parent in the BFS tree.</li>
 * </ol>
 */
public abstract class BatchBfs implements MemoryResource {
    /**
     * Each bitset word holds one bit per batch item, so a single pass can advance at most 64
     * searches at once.
     */
    public static final int MAX_BATCH_SIZE = 64;
    /**
     * Per-vertex slot of four longs. Index 0 and 1 are the frontiers for even and odd levels
     * (chosen by currentLevel % 2), and index 2 is the seen bitset. Vertex n starts at n *
     * DATA_SIZE.
     */
    private static final int DATA_SIZE = 4;
    private static final Logger LOG = LoggerFactory.getLogger(BatchBfs.class);
    private final int batchSize;
    private final Map<GmVertexTable, LongArray> rawBatchBfsDatas;
    private final Map<GmVertexTable, FrontierHistory> frontierHistories;
    private final boolean forwardBfs;
    private final GmGraph graph;
    private final ToLongBiFunction<GmEdgeTable, Long> reverseEdgeMapping;

    private GmVertexTable rootTable;
    private int rootNodesStart;
    /**
     * The roots given to {@link #prepare(GmVertexTable, int[])}, or null when the roots are the
     * consecutive range starting at rootNodesStart.
     */
    private int[] rootNodes;
    private int currentLevel;
    /**
     * After the forward phase this is always currentLevel + 1, which isDownNeighbor uses to detect
     * the deepest level.
     */
    private int maxLevel = 0;
    private boolean inForwardBfs = false;
    private boolean inReverseBfs = false;

    // Cached parent lookup of the currently visited node, invalidated before every visit
    private boolean isBfstTraversalContextValid = false;
    private GmVertexTable parentVertexTable;
    private int parentVertex;
    private GmEdgeTable parentEdgeTable;
    private long parentEdge;

    public BatchBfs(GmGraph graph, int batchSize, DataStructureFactory dataStructureFactory, boolean hasNavigator,
            boolean useReverseBfs, boolean useUpNeighbors, RuntimeConfig runtimeConfig) {
        this(graph, batchSize, dataStructureFactory, useReverseBfs, useUpNeighbors, runtimeConfig);
    }

    /**
     * Creates a multi-source BFS handler.
     *
     * @param graph the graph to run bfs on
     * @param batchSize number of bfs roots to traverse simultaneously (capped at 64)
     * @param dataStructureFactory the factory to create data structures
     * @param useReverseBfs whether reverse phase of BFS is needed
     * @param useUpNeighbors whether up neighbors of the forward phase needed
     */
    public BatchBfs(GmGraph graph, int batchSize, DataStructureFactory dataStructureFactory, boolean useReverseBfs,
            boolean useUpNeighbors, RuntimeConfig runtimeConfig) {

        this.graph = graph;
        // Clamped into [1, MAX_BATCH_SIZE] so that every batch index maps to a bit of one long.
        // For example, 0 becomes 1 and 100 becomes 64.
        if (batchSize <= 0) {
            this.batchSize = 1;
        } else if (batchSize > MAX_BATCH_SIZE) {
            this.batchSize = MAX_BATCH_SIZE;
        } else {
            this.batchSize = batchSize;
        }

        rawBatchBfsDatas = new HashMap<>();
        for (GmVertexTable vertexTable : graph.getVertexTables()) {
            // The array is not initialized here; prepare() zeroes it before any traversal reads
            // it.
            LongArray rawBatchBfsData = dataStructureFactory.allocateLongArray(graph.numNodes() * DATA_SIZE,
                    Initialize.NO_INIT);
            rawBatchBfsDatas.put(vertexTable, rawBatchBfsData);
        }

        // A frontier history is kept only when the reverse phase or up-neighbor checks need
        // per-batch levels. Without one, doBfsReverse, isUpNeighbor and parent lookups throw
        // IllegalStateException.
        if (!useReverseBfs && !useUpNeighbors) {
            frontierHistories = null;
        } else {
            // Parent lookups walk incoming edges, so reverse edges are built on the graph itself
            // when they are missing.
            if (!graph.isReverseEdge()) {
                LOG.debug("reverse edges required but not present in graph, will be created now");
                graph.makeReverseEdges();
            }
            frontierHistories = new HashMap<>();
            for (GmVertexTable vertexTable : graph.getVertexTables()) {
                FrontierHistory frontierHistory = new FrontierHistory(runtimeConfig, dataStructureFactory,
                        vertexTable.numVertices(), this.batchSize);
                frontierHistories.put(vertexTable, frontierHistory);
            }
        }

        // When the reverse phase is requested, the traversal runs over the graph in the opposite
        // edge direction.
        forwardBfs = !useReverseBfs;

        if (useReverseBfs) {
            // Edge ids found while scanning in the reverse direction are mapped back to edge
            // indices only when the traversal runs forward. When it runs reversed, the scanned
            // direction already holds the forward indices.
            reverseEdgeMapping = this::reverseEdgeMappingR;
        } else {
            reverseEdgeMapping = this::reverseEdgeMappingF;
        }
    }

    public final int getBatchSize() {
        return batchSize;
    }

    /**
     * Called for every edge from a frontier vertex to neighbor vertex u, once for all BFSs
     * that have the source vertex in their frontier.
     * The return value indicates whether neighbor vertex u should be visited.
     * Default implementation simply returns true, allowing BFS to navigate through the whole graph.
     *
     * Caution: This is called in the forward phase, do not consult additional information about
     * the node here!
     *
     * @param neighborTable the vertex table of neighbor u
     * @param neighborIndex the index of neighbor vertex u
     * @param edgeTable the edge table of the edge {v, u} in the forward phase
     * @param edgeId the id of the edge {v, u} in the forward phase
     * @return whether vertex u should be put on the frontier
     * @throws InterruptedException if thread is cancelled
     */
    public boolean checkNavigator(GmVertexTable neighborTable, int neighborIndex, GmEdgeTable edgeTable,
            long edgeId) throws InterruptedException {
        return checkNavigator(neighborIndex, edgeId);
    }

    /**
     * Called for every visited vertex. If several BFS visit the same node, a separate call
     * for every such BFS follows.
     *
     * The traversal context (for instance, which batch of the BFS is handled) can be accessed and
     * depends on current phase of the BFS as follows:
     * <ul>
     *     <li><b>forward phase:</b>
     *     <ul>
     *         <li>{@link #isRootNode(GmVertexTable, int, int)} returns whether the current root or batch item caused
     *         current node to be visited</li>
     *     </ul>
     *     </li>
     *     <li><b>reverse phase:</b>
     *     <ul>
     *         <li>{@link #isRootNode(GmVertexTable, int, int)} returns whether the current node is a root of the
     *         BFS for batch item {@code batchIndex}</li>
     *         <li>{@link #isUpNeighbor(GmVertexTable, int, int)} or {@link #isDownNeighbor(GmVertexTable, int, int)}
     *         returns whether {@code neighborIndex} is a up- or down-neighbor of current node</li>
     *     </ul>
     *     </li>
     * </ul>
     *
     * @param table the vertex table of this node
     * @param nodeIndex the index of this visited vertex
     * @param batchIndex the index of roots that caused this node to be visited
     * @param level the BFS level of the visited node (distance to the next root with the same
     * {@code batchIndex} regardless whether it is a direct predecessor or predecessor on
     * another path)
     * @throws InterruptedException if thread is cancelled
     */
    public void visitFw(GmVertexTable table, int nodeIndex, int batchIndex, int level) throws InterruptedException {
        assert table == graph.getMainVertexTable();
        visitFw(nodeIndex, batchIndex, level);
    }

    /**
     * Called for every visited vertex. If several BFS visit the same node, a separate call
     * for every such BFS follows.
     *
     * The traversal context (for instance, which batch of the BFS is handled) can be accessed and
     * depends on current phase of the BFS as follows:
     * <ul>
     *     <li><b>forward phase:</b>
     *     <ul>
     *         <li>{@link #isRootNode(GmVertexTable, int, int)} returns whether the current root or batch item caused
     *         current node to be visited</li>
     *     </ul>
     *     </li>
     *     <li><b>reverse phase:</b>
     *     <ul>
     *         <li>{@link #isRootNode(GmVertexTable, int, int)} returns whether the current node is a root of the
     *         BFS for batch item {@code batchIndex}</li>
     *         <li>{@link #isUpNeighbor(GmVertexTable, int, int)} or {@link #isDownNeighbor(GmVertexTable, int, int)}
     *         returns whether {@code neighborIndex} is a up- or down-neighbor of current node</li>
     *     </ul>
     *     </li>
     * </ul>
     *
     * @param table the vertex table of this node
     * @param nodeIndex the index of this visited vertex
     * @param batchIndex the index of roots that caused this node to be visited
     * @param level the BFS level of the visited node (distance to the next root with the same
     * {@code batchIndex} regardless whether it is a direct predecessor or predecessor on
     * another path)
     * @throws InterruptedException if thread is cancelled
     */
    public void visitRv(GmVertexTable table, int nodeIndex, int batchIndex, int level) throws InterruptedException {
        assert table == graph.getMainVertexTable();
        visitRv(nodeIndex, batchIndex, level);
    }

    public void visitFw(int nodeIndex, int batchIndex, int level) throws InterruptedException {
        return;
    }

    public void visitRv(int nodeIndex, int batchIndex, int level) throws InterruptedException {
        return;
    }

    public boolean checkNavigator(int neighborIndex, long edgeId) throws InterruptedException {
        return true;
    }

    /**
     * Calculate how many bfs roots to run simultaneously based on the current memory consumption of the graph,
     * the property memory consumption and available off-heap memory.
     * @param graph graph to run bfs on
     * @param nodePropTypesSize  Total size (in bytes) of all primitive internal/temporary node property columns used during this BFS run
     * @param edgePropTypesSize  Total size (in bytes) of all primitive internal/temporary edge property columns used during this BFS run
     * @return the maximum number of bfs roots to run simultaneously
     */
    public static int getBatchSize(GmGraph graph, long nodePropTypesSize, long edgePropTypesSize,
            RuntimeConfig runtimeConfig) {

        // An empty graph needs no per-vertex memory, so the cap is returned directly and the
        // division below is never reached.
        if (graph.numNodes() == 0) {
            return MAX_BATCH_SIZE;
        }

        long constantMemory = getConstantMemoryConsumption(graph);
        long dynamicMemory =
                getDynamicMemoryConsumption(graph, nodePropTypesSize, edgePropTypesSize,
                        runtimeConfig.getMsBfsFrontierTypeStrategy());

        long numThreads = ThreadPool.get().getParallelism();

        // The per-vertex data is allocated once per BFS instance and is not multiplied by the
        // batch size, so it is subtracted as a fixed cost per thread. With 1,000,000 nodes that is
        // 4 * 8 * 1,000,000 = 32,000,000 bytes.
        long availableMemory = UnsafeUtils.getAvailableOffHeapMemory() / numThreads - constantMemory;

        // The remaining budget is split by the per-root cost. With 500,000,000 bytes per thread,
        // 1,000,000 nodes, 8 bytes of node properties, no edge properties and INT frontiers:
        // (500,000,000 - 32,000,000) / 12,000,000 = 39. A negative budget yields a value below 1,
        // which the next line raises to 1.
        long batchSize = Math.min(MAX_BATCH_SIZE, availableMemory / dynamicMemory);
        return Math.toIntExact(Math.max(1, batchSize));
    }

    /**
     * Use {@link
     * BatchBfs#getBatchSize(oracle.pgx.runtime.GmGraph, long, long, oracle.pgx.config.RuntimeConfig)} instead
     *
     * @param availableMemory the given amount of free memory in bytes
     * @param graph the graph to run bfs on
     * @param nodePropTypesSize Total size (in bytes) of all primitive internal/temporary node property columns used
     *                          during this BFS run
     * @param edgePropTypesSize Total size (in bytes) of all primitive internal/temporary edge property columns used
     *                          during this BFS run
     */
    @Deprecated
    public static int getBatchSize(long availableMemory, GmGraph graph, long nodePropTypesSize, long edgePropTypesSize,
            RuntimeConfig runtimeConfig) {
        if (graph.numNodes() == 0) {
            return MAX_BATCH_SIZE;
        }
        long constantMemory = getConstantMemoryConsumption(graph);
        long dynamicMemory =
                getDynamicMemoryConsumption(graph, nodePropTypesSize, edgePropTypesSize,
                        runtimeConfig.getMsBfsFrontierTypeStrategy());

        long numThreads = ThreadPool.get().getParallelism();
        // This uses the same formula as the overload above, but the caller supplies the total
        // memory instead of the off-heap query.
        availableMemory = availableMemory / numThreads - constantMemory;

        long batchSize = Math.min(MAX_BATCH_SIZE, availableMemory / dynamicMemory);
        return Math.toIntExact(Math.max(1, batchSize));
    }

    private static long getInitialFrontierTypeSize(FrontierTypeStrategy frontierTypeStrategy) {
        return (frontierTypeStrategy == FrontierTypeStrategy.INT) ? UnsafeUtils.SIZE_OF_Int : UnsafeUtils.SIZE_OF_Short;
    }

    private static long getDynamicMemoryConsumption(GmGraph graph, long nodePropTypesSize, long edgePropTypesSize,
            FrontierTypeStrategy frontierTypeStrategy) {

        // memory of all node/edge properties
        long propertyMemory = (graph.numNodes() * nodePropTypesSize) + (graph.numEdges() * edgePropTypesSize);

        // BFS array for frontier
        long batchBfsMemory = graph.numNodes() * getInitialFrontierTypeSize(frontierTypeStrategy);

        // The result is at least 1, so dividing by it in getBatchSize cannot fail when properties
        // are empty.
        return Math.max(1, propertyMemory + batchBfsMemory);
    }

    private static long getConstantMemoryConsumption(GmGraph graph) {
        return ((long) DATA_SIZE) * UnsafeUtils.SIZE_OF_Long * graph.numNodes();
    }

    /**
     * Get the current level of the bfs. The current level increases while there are newly discoverable
     * nodes.
     */
    protected final int getCurrLevel() {
        return currentLevel;
    }

    /**
     * Get the number of batches (each {@code batchSize} many roots) that the given graph requires.
     */
    public static int getNumberOfBatches(GmGraph graph, int batchSize) {
        graph.throwIfMultiTable();
        return getNumberOfBatches(graph.getMainVertexTable(), batchSize);
    }

    public static int getNumberOfBatches(GmVertexTable table, int batchSize) {
        // Ceiling division. For example, 130 vertices with batch size 64 gives 2 full batches plus
        // 1 partial batch, so 3.
        int ret = table.numVertices() / batchSize;

        if ((table.numVertices() % batchSize) != 0) {
            ret++;
        }

        return ret;
    }

    /**
     * Check if a node is root with respect to a given batch index. 
     * 
     * @param node node to be checked
     * @param batchIndex batch index
     * @return whether node is root of batch batchIndex
     */
    public boolean isRootNode(int node, int batchIndex) {
        graph.throwIfMultiTable();
        return isRootNode(graph.getMainVertexTable(), node, batchIndex);
    }

    public boolean isRootNode(GmVertexTable table, int node, int batchIndex) {
        // Consecutive roots give batch item b the root rootNodesStart + b.
        if (rootNodes != null) {
            return table == rootTable && batchIndex < rootNodes.length && node == rootNodes[batchIndex];
        }
        return table == rootTable && node == rootNodesStart + batchIndex;
    }

    public static int getBatchStart(int batchIndex, int numBfs) {
        return batchIndex * numBfs;
    }

    public static int getBatchStart(GmVertexTable table, int batchIndex, int numBfs) {
        return batchIndex * numBfs;
    }

    public static int getBatchEnd(int batchIndex, GmGraph graph, int numBfs) {
        graph.throwIfMultiTable();
        return getBatchEnd(graph.getMainVertexTable(), batchIndex, graph, numBfs);
    }

    public static int getBatchEnd(GmVertexTable table, int batchIndex, GmGraph graph, int numBfs) {
        // The last batch may be shorter. For example, with 130 vertices, batch 2 of size 64 ends
        // at 130, not 192.
        return Math.min(table.numVertices(), (batchIndex + 1) * numBfs);
    }

    private final void computeBfsTraversalContext(GmVertexTable vertexTable, int nodeIdx, int batchIndex) {
        // The lookup needs the per-batch levels of the frontier history and the reverse adjacency
        // of the graph.
        if (!hasFrontier() || !graph.isReverseEdge()) {
            throw new IllegalStateException();
        }
        isBfstTraversalContextValid = true;

        // special case root node - return null parent
        if (currentLevel == 0) {
            parentVertexTable = null;
            parentVertex = -1;
            parentEdgeTable = null;
            parentEdge = -1;
            return;
        }

        // the parent is the first reverse neighbor that was reached one level earlier in the same batch
        for (GmEdgeTable edgeTable : vertexTable.getEdgeTablesWhereDestinationForDirection(forwardBfs)) {
            GmVertexTable parentTable = edgeTable.getSourceTableForDirection(forwardBfs);
            FrontierHistory frontierHistory = frontierHistories.get(parentTable);

            // The reverse-direction CSR lists the incoming neighbors of nodeIdx in the traversal
            // direction. Index nodeIdx + 1 is the exclusive end.
            LongArray rBeginArray = edgeTable.getBeginForDirection(!forwardBfs);
            IntArray rNodeIdxArray = edgeTable.getNodeIdxForDirection(!forwardBfs);
            long rIdxStart = rBeginArray.get(nodeIdx);
            long rIdxEnd = rBeginArray.get(nodeIdx + 1);

            for (long rIdx = rIdxStart; rIdx < rIdxEnd; rIdx++) {
                int candidate = rNodeIdxArray.get(rIdx);

                // The first candidate one level above wins, so the reported parent depends on
                // edge-table order and adjacency order, not on discovery order.
                if (currentLevel == frontierHistory.getLevel(candidate, batchIndex) + 1) {
                    parentVertexTable = parentTable;
                    parentVertex = candidate;
                    parentEdgeTable = edgeTable;
                    // rIdx is a position in the reverse adjacency; it is mapped to the edge index
                    // expected by callers.
                    parentEdge = eRev2idx(edgeTable, rIdx);
                    return;
                }
            }
        }
        // No in-neighbor one level up was found in any edge table, so an empty parent is reported
        // the same way as for a root.
        parentVertexTable = null;
        parentVertex = -1;
        parentEdgeTable = null;
        parentEdge = -1;
    }

    protected final int getParentNode(int node, int batchIndex) {
        graph.throwIfMultiTable();
        if (!isBfstTraversalContextValid) {
            computeBfsTraversalContext(graph.getMainVertexTable(), node, batchIndex);
        }
        return parentVertex;
    }

    protected final GmVertexTable getParentVertexTable(GmVertexTable table, int node, int batchIndex) {
        if (!isBfstTraversalContextValid) {
            computeBfsTraversalContext(table, node, batchIndex);
        }
        return parentVertexTable;
    }

    protected final int getParentVertex(GmVertexTable table, int node, int batchIndex) {
        if (!isBfstTraversalContextValid) {
            computeBfsTraversalContext(table, node, batchIndex);
        }
        return parentVertex;
    }

    protected final long getParentEdge(int node, int batchIndex) {
        graph.throwIfMultiTable();
        if (!isBfstTraversalContextValid) {
            computeBfsTraversalContext(graph.getMainVertexTable(), node, batchIndex);
        }
        return parentEdge;
    }

    protected final GmEdgeTable getParentEdgeTable(GmVertexTable table, int node, int batchIndex) {
        if (!isBfstTraversalContextValid) {
            computeBfsTraversalContext(table, node, batchIndex);
        }
        return parentEdgeTable;
    }

    protected final long getParentEdge(GmVertexTable table, int node, int batchIndex) {
        if (!isBfstTraversalContextValid) {
            computeBfsTraversalContext(table, node, batchIndex);
        }
        return parentEdge;
    }

    /**
     * Prepare the BFS call by marking all root nodes of the current set of BFSs.
     * Must be called before calling {@link #doBfsForward()}.
     *
     * @param rootNodesStart Integer such that nodes rootNodesStart ...rootNodesEnd contain all
     *         the root nodes of the current batch, must lie in between 0 and N-batchSize
     * @param rootNodesEnd Integer such that nodes rootNodesStart ...rootNodesEnd-1 contain all the
     *         root nodes of the current segment, must lie in between batchSize and N
     */
    public void prepare(int rootNodesStart, int rootNodesEnd) {
        graph.throwIfMultiTable();
        prepare(graph.getMainVertexTable(), rootNodesStart, rootNodesEnd);
    }

    public void prepare(GmVertexTable rootTable, int rootNodesStart, int rootNodesEnd) {
        // This local count of roots shadows the configured capacity held in this.batchSize.
        int batchSize = rootNodesEnd - rootNodesStart;

        if (batchSize > this.batchSize) {
            throw new IllegalArgumentException("Can not handle more root nodes than " + this.batchSize);
        }
        if (batchSize <= 0) {
            throw new IllegalArgumentException("Batch segment must have a size greater than 0");
        }
        if (rootNodesStart < 0 || rootNodesStart >= graph.numNodes()) {
            throw new IllegalArgumentException("invalid rootNodesStart: " + rootNodesStart);
        }
        if (rootNodesEnd < 0 || rootNodesEnd > graph.numNodes()) {
            throw new IllegalArgumentException("invalid rootNodesEnd" + rootNodesEnd);
        }
        this.rootTable = rootTable;
        this.rootNodesStart = rootNodesStart;
        this.rootNodes = null;

        // Every table is cleared, not only the root table, because bits from the previous batch
        // would otherwise mark vertices as already seen.
        for (LongArray rawBatchBfsData : rawBatchBfsDatas.values()) {
            ArrayUtils.fill(rawBatchBfsData, 0L);
        }
        if (hasFrontier()) {
            frontierHistories.values().forEach(FrontierHistory::initialize);
        }

        LongArray rawBatchBfsData = rawBatchBfsDatas.get(rootTable);

        for (int root = rootNodesStart; root < rootNodesEnd; ++root) {
            // Root k of the segment gets bit k, so batch index and bit position coincide.
            int index = root - rootNodesStart;
            int offset = root * DATA_SIZE;
            // Level 0 reads slot 0 (0 % 2), so roots go into the even frontier and are marked as
            // seen so they are never rediscovered.
            rawBatchBfsData.set(offset, setBit(0L, index)); // frontier
            rawBatchBfsData.set(offset + 2, setBit(0L, index)); // seen
        }

        inForwardBfs = inReverseBfs = false;
    }

    /**
     * Prepare the BFS call by marking all root nodes. This method is similar to
     * {@link #prepare(GmVertexTable, int, int)} except that here, arbitrary vertices can be provided as roots
     * (i.e., not only consecutive indices from 0 to batchSize).
     *
     * @param rootNodes An array with the index of each root node, which must lie in between 0 and N;
     *                  rootNodes must have at most {@link #getBatchSize()} elements.
     */
    public void prepare(int[] rootNodes) {
        graph.throwIfMultiTable();
        prepare(graph.getMainVertexTable(), rootNodes);
    }

    public void prepare(GmVertexTable rootTable, int[] rootNodes) {
        int batchSize = rootNodes.length;

        // The visit loop only iterates bits below the configured batch size.
        if (batchSize > this.batchSize) {
            throw new IllegalArgumentException("Can not handle more root nodes than " + this.batchSize);
        }
        if (batchSize <= 0) {
            throw new IllegalArgumentException("Batch segment must have a size greater than 0");
        }
        this.rootTable = rootTable;
        this.rootNodes = rootNodes.clone();

        for (LongArray rawBatchBfsData : rawBatchBfsDatas.values()) {
            ArrayUtils.fill(rawBatchBfsData, 0L);
        }
        if (hasFrontier()) {
            frontierHistories.values().forEach(FrontierHistory::initialize);
        }

        LongArray rawBatchBfsData = rawBatchBfsDatas.get(rootTable);

        for (int index = 0; index < rootNodes.length; ++index) {
            // Duplicate roots set separate bits on the same vertex, and each bit is then traversed
            // as its own search.
            int offset = rootNodes[index] * DATA_SIZE;
            rawBatchBfsData.set(offset, setBit(rawBatchBfsData.get(offset), index)); // frontier
            rawBatchBfsData.set(offset + 2, setBit(rawBatchBfsData.get(offset + 2), index)); // seen
        }

        inForwardBfs = inReverseBfs = false;
    }

    private boolean hasFrontier() {
        return frontierHistories != null;
    }

    private static long setBit(long bitset, int bit) {
        long bitmask = 1L << bit;
        return bitset | bitmask;
    }

    private static int nextOne(long bitset, int offset) {
        // numberOfTrailingZeros returns 64 for an empty remainder, so the result is at least 64
        // and ends any loop bounded by batchSize. The lowest bits survive the signed shift, so bit
        // 63 is found correctly too.
        return Long.numberOfTrailingZeros(bitset >> offset) + offset;
    }

    /**
     * Perform the forward phase of the executed BFS.
     *
     * @throws InterruptedException if thread is cancelled
     */
    public final void doBfsForward() throws InterruptedException {
        inForwardBfs = true;
        currentLevel = 0;
        // maxLevel stays one past the deepest level reached.
        maxLevel = 1;

        while (true) {
            boolean requireDeeperLevel = false;
            // The frontier alternates between two slots. The current level reads one slot while
            // the next level's discoveries are written into the other.
            int levelOffset = currentLevel % 2;
            int neighborLevelOffset = 1 - levelOffset;

            // iterate over all vertices for all BFSs simultaneously
            for (GmVertexTable vertexTable : graph.getVertexTables()) {
                LongArray rawBatchBfsData = rawBatchBfsDatas.get(vertexTable);
                FrontierHistory frontierHistory = null;
                if (frontierHistories != null) {
                    frontierHistory = frontierHistories.get(vertexTable);
                }

                // handle frontier and seen for up-edges
                for (GmEdgeTable edgeTable : vertexTable.getEdgeTablesWhereSourceForDirection(forwardBfs)) {
                    GmGraph.EdgeIdGetter edgeIdGetter = edgeTable.getEdgeIdGetter();
                    LongArray beginArray = edgeTable.getBeginForDirection(forwardBfs);
                    IntArray nodeIdxArray = edgeTable.getNodeIdxForDirection(forwardBfs);
                    GmVertexTable neighborTable = edgeTable.getDestinationTableForDirection(forwardBfs);
                    LongArray neighborRawBatchBfsData = rawBatchBfsDatas.get(neighborTable);

                    // Frontiers of every source vertex are expanded before any vertex of this
                    // table is visited. During visitFw, the next-level slot is therefore already
                    // complete for isDownNeighbor.
                    for (int n = 0; n < vertexTable.numVertices(); n++) {
                        int offset = n * DATA_SIZE + levelOffset;
                        long frontier = rawBatchBfsData.get(offset);

                        if (frontier != 0L) {
                            long idxStart = beginArray.get(n);
                            long idxEnd = beginArray.get(n + 1);
                            // iterate over outgoing edges of n
                            for (long idx = idxStart; idx < idxEnd; idx++) {
                                int neighbor = nodeIdxArray.get(idx);
                                int neighborOffset = neighbor * DATA_SIZE;

                                // if neighbor is allowed to be visited & it has to be
                                // visited according to frontier
                                if (checkNavigator(neighborTable, neighbor, edgeTable, edgeIdGetter.getEdgeId(idx))) {
                                    long alreadyVisitedNeighbors = neighborRawBatchBfsData.get(neighborOffset + 2);
                                    // Only batch items that have this vertex on their frontier and
                                    // have not yet seen the neighbor advance. This keeps each
                                    // (vertex, batch) pair visited at most once.
                                    long newNeighborsToVisit = frontier & ~alreadyVisitedNeighbors;

                                    if (newNeighborsToVisit != 0L) {
                                        // bookkeeping for this and next level for the neighbor
                                        long newVisitedNeighborsValue =
                                                neighborRawBatchBfsData.get(neighborOffset + 2) | newNeighborsToVisit;
                                        neighborRawBatchBfsData.set(neighborOffset + 2, newVisitedNeighborsValue);

                                        long nextNeighborsToVisit =
                                                neighborRawBatchBfsData.get(neighborOffset + neighborLevelOffset);
                                        long newNextNeighborsToVisit = nextNeighborsToVisit | newNeighborsToVisit;
                                        neighborRawBatchBfsData.set(neighborOffset + neighborLevelOffset,
                                                newNextNeighborsToVisit);
                                        // Any new discovery forces another level; a level with
                                        // none ends the forward phase.
                                        requireDeeperLevel = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // serial loop over frontier
                for (int n = 0; n < vertexTable.numVertices(); n++) {
                    int offset = n * DATA_SIZE + levelOffset;
                    long frontier = rawBatchBfsData.get(offset);

                    if (frontier != 0L) {
                        // iterate over all BFSs with current node v in frontier
                        for (int currentBfs = nextOne(frontier, 0); currentBfs < batchSize; currentBfs =
                                nextOne(frontier, currentBfs + 1)) {
                            if (frontierHistory != null) {
                                // The level must be recorded before visitFw, so parent and
                                // up-neighbor lookups inside the visit can see it.
                                frontierHistory.setLevel(n, currentBfs, currentLevel);
                            }

                            // visit handling
                            isBfstTraversalContextValid = false;
                            visitFw(vertexTable, n, currentBfs, currentLevel);
                        }
                        // The slot is cleared after the visits so it is empty when it becomes the
                        // next-level target two levels later.
                        rawBatchBfsData.set(offset, 0L);
                    }
                }
            }

            if (!requireDeeperLevel) {
                break;
            }

            if (frontierHistories != null) {
                // This is called only when another level follows, before currentLevel advances.
                frontierHistories.values().forEach(frontierHistory -> frontierHistory.prepareNextLevel(currentLevel));
            }

            ++currentLevel;
            ++maxLevel;
        }
    }

    /**
     * Perform the reverse phase of the executed BFS.
     *
     * @throws IllegalStateException if called before {@link #doBfsForward()} or if no frontier history is kept
     * @throws InterruptedException if thread is cancelled
     */
    public final void doBfsReverse() throws InterruptedException {
        // inForwardBfs is set by doBfsForward and reset by prepare, so a new prepare requires a
        // new forward pass before a reverse pass.
        if (!inForwardBfs || !hasFrontier()) {
            throw new IllegalStateException("Cannot run reverse phase before forward phase");
        }
        inReverseBfs = true;
        // The loop starts at the deepest level reached and runs down to the roots. currentLevel
        // ends at -1.
        for (; currentLevel >= 0; --currentLevel) {
            for (GmVertexTable vertexTable : graph.getVertexTables()) {
                FrontierHistory frontierHistory = frontierHistories.get(vertexTable);

                for (int nodeIndex = 0; nodeIndex < vertexTable.numVertices(); nodeIndex++) {
                    for (int batchIndex = 0; batchIndex < batchSize; ++batchIndex) {
                        // Each (node, batch) pair is visited once, at the level recorded for it in
                        // the forward phase. Pairs never reached are skipped as long as their
                        // stored level matches no value from 0 to the deepest level.
                        if (frontierHistory.getLevel(nodeIndex, batchIndex) == currentLevel) {
                            isBfstTraversalContextValid = false;
                            visitRv(vertexTable, nodeIndex, batchIndex, currentLevel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if a given node is a neighbor of current node in the previous forward BFS level.
     * Can only be called after the forward phase has started, see {@link #doBfsForward()}.
     *
     * @param neighborIndex the index of the node which up neighborhood is to be checked
     * @param batchIndex the batch index
     * @return whether the given node is a up neighbor of node u with respect to the batch index
     */
    public final boolean isUpNeighbor(int neighborIndex, int batchIndex) {
        graph.throwIfMultiTable();
        return isUpNeighbor(graph.getMainVertexTable(), neighborIndex, batchIndex);
    }

    public final boolean isUpNeighbor(GmVertexTable neighborTable, int neighborIndex, int batchIndex) {
        if (!hasFrontier() || !inForwardBfs) {
            throw new IllegalStateException("UpNeighbors not available in forward phase");
        }
        long previousLevel;

        // Roots have no previous level.
        if (currentLevel == 0) {
            return false;
        }

        FrontierHistory frontierHistory = frontierHistories.get(neighborTable);
        previousLevel = frontierHistory.getLevel(neighborIndex, batchIndex);

        // The neighbor counts as an up neighbor when it was reached exactly one level before the
        // current one in the same batch.
        return previousLevel + 1 == currentLevel;
    }

    /**
     * Check if a given node is a neighbor of current node in the next BFS level.
     * Outside the reverse phase (see {@link #doBfsReverse()}), the frontier of the next level is checked.
     *
     * @param neighborIndex the index of the node which down neighborhood is to be checked
     * @param batchIndex the batch index
     * @return whether neighbor is a down neighbor of node u with respect to the batch index
     */
    public final boolean isDownNeighbor(int neighborIndex, int batchIndex) {
        graph.throwIfMultiTable();
        return isDownNeighbor(graph.getMainVertexTable(), neighborIndex, batchIndex);
    }

    public final boolean isDownNeighbor(GmVertexTable neighborTable, int neighborIndex, int batchIndex) {
        // During the forward phase, the neighbor's next-level frontier slot is filled before any
        // visit of the level, so its bit for batchIndex tells whether the neighbor was discovered
        // from this level.
        if (!inReverseBfs || !hasFrontier()) {
            // use fallback check in marker phase
            int neighborLevelOffset = (currentLevel + 1) % 2;
            int offset = neighborIndex * DATA_SIZE;
            offset += neighborLevelOffset;
            LongArray rawBatchBfsData = rawBatchBfsDatas.get(neighborTable);
            long nextNeighborFrontier = rawBatchBfsData.get(offset);

            if (nextNeighborFrontier == 0L) {
                return false;
            } else {
                long bfsIndexBitmask = 1L << batchIndex;
                return (nextNeighborFrontier & bfsIndexBitmask) != 0L;
            }
        }

        // At the deepest level no vertex can be one level further down.
        if (currentLevel + 1 == maxLevel) {
            return false;
        }

        FrontierHistory frontierHistory = frontierHistories.get(neighborTable);
        int nextLevel = frontierHistory.getLevel(neighborIndex, batchIndex);
        return currentLevel + 1 == nextLevel;
    }

    @Override
    public void close() {
        // The frontier histories exist only when a history was requested at construction.
        if (hasFrontier()) {
            frontierHistories.values().forEach(FrontierHistory::close);
        }

        rawBatchBfsDatas.values().forEach(MemoryResource::close);
    }

    private long reverseEdgeMappingF(GmEdgeTable edgeTable, long edge) {
        return edgeTable.eRev2Idx(edge);
    }

    private long reverseEdgeMappingR(GmEdgeTable edgeTable, long edge) {
        return edge;
    }

    private long eRev2idx(GmEdgeTable edgeTable, long l) {
        return reverseEdgeMapping.applyAsLong(edgeTable, l);
    }
}
