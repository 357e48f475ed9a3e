package oracle.pgx.runtime.bfs;

import java.util.Collections;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.bfs.impl.HeterogeneousBfsQueue;
import oracle.pgx.runtime.bfs.impl.HeterogeneousTraversalContext;
import oracle.pgx.runtime.bfs.impl.HomogeneousBfsQueue;
import oracle.pgx.runtime.bfs.impl.HomogeneousTraversalContext;
import oracle.pgx.runtime.bfs.impl.UndirectedHeterogeneousTraversalContext;
import oracle.pgx.runtime.bfs.impl.UndirectedHomogeneousTraversalContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime Library of BFS execution
 */
public abstract class Bfs implements MemoryResource {

    /**
     * Traces the state transitions and the reason the forward traversal ends, once per level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Bfs.class);

    /**
     * Fixed at construction. RRD pulls each unvisited vertex's parent over reverse edges, so it
     * needs the graph's reverse edges and is not used when children must be recorded.
     */
    private final boolean useRrdMode;

    /**
     * SMALL is single-threaded push, QUE is parallel push, RD and RRD scan every vertex, and Q2R,
     * R2Q and RR2Q are the one-level transitions between the queue and the scan modes.
     */
    private enum State {
        SMALL, QUE, Q2R, RD, R2Q, RRD, RR2Q
    }

    /**
     * Current state of this BFS computation.
     */
    private State state;

    /**
     * Flag indicating if we already did the expansion to the pull method for BFS frontiers.
     */
    private boolean alreadyExpanded;

    /**
     * Flag indicating if user code has requested to stop, meaning that we will terminate the BFS
     * traversal after finishing the current round.
     */
    private boolean stopTraversal;

    /**
     * Current level of BFS traversal. Counts from 0 (beginning from root).
     */
    private int currentLevel;

    /**
     * Id of the root vertex table.
     */
    private int rootTable;

    /**
     * The root vertex.
     */
    private int root;

    /**
     * The BFS queue.
     */
    private final BfsQueue queue;

    /**
     * The traversal context, managing the internal data structures.
     */
    protected final TraversalContext traversalContext;

    /**
     * Maps the old boolean to a direction, with true meaning INCOMING. This overload can never ask
     * for Direction.BOTH.
     */
    @Deprecated
    public Bfs(GmGraph g, boolean useReverseEdge, boolean saveChild, boolean saveParentVertex, boolean saveParentEdge,
            DataStructureFactory dataStructureFactory, RuntimeConfig config) {
        this(g, useReverseEdge ? Direction.INCOMING : Direction.OUTGOING, saveChild, saveParentVertex, saveParentEdge,
                dataStructureFactory, config);
    }

    /**
     * Constructor
     *
     * @param g the graph on which we perform BFS (may be heterogeneous)
     * @param edgeDirection whether we're following edges in their direction or in their reverse direction
     * @param saveChild whether the TraversalContext keeps track of children
     * @param saveParentVertex whether the TraversalContext keeps track of parent vertices
     * @param saveParentEdge whether the TraversalContext keeps track of parent edges
     * @param dataStructureFactory factory to create data structures
     * @param config the current {@link RuntimeConfig}
     */
    public Bfs(GmGraph g, Direction edgeDirection, boolean saveChild, boolean saveParentVertex, boolean saveParentEdge,
            DataStructureFactory dataStructureFactory, RuntimeConfig config) {
        // Wraps a bare graph with empty property lists so that one constructor handles both plain
        // and property graphs.
        this(new GmGraphWithProperties(g, Collections.emptyList(), Collections.emptyList(), null, null), edgeDirection,
                saveChild, saveParentVertex, saveParentEdge, dataStructureFactory, config);
    }

    /**
     * Constructor
     *
     * @param g the graph on which we perform BFS (may be heterogeneous)
     * @param edgeDirection whether we're following edges in their direction or in their reverse direction
     * @param saveChild whether the TraversalContext keeps track of children
     * @param saveParentVertex whether the TraversalContext keeps track of parent vertices
     * @param saveParentEdge whether the TraversalContext keeps track of parent edges
     * @param dataStructureFactory factory to create data structures
     * @param config the current {@link RuntimeConfig}
     */
    public Bfs(GmGraphWithProperties g, Direction edgeDirection, boolean saveChild, boolean saveParentVertex,
            boolean saveParentEdge, DataStructureFactory dataStructureFactory, RuntimeConfig config) {

        // Shall we use RRD mode? Not if we need children.
        this.useRrdMode = g.getGraph().isReverseEdge() && !saveChild;

        // The context and the queue must come from the same family, heterogeneous or homogeneous,
        // because the queue reads vertex tables through the context it is given.
        if (g.isHeterogeneous()) {
            // BOTH selects the undirected context, which follows edges in both directions. Any
            // other direction is passed through as it is.
            if (edgeDirection == Direction.BOTH) {
                traversalContext = new UndirectedHeterogeneousTraversalContext(g, saveParentVertex, saveParentEdge, true,
                        saveChild, !Parallel.isSingleThreaded(), config.getBfsThresholdSingleThreaded(),
                        dataStructureFactory);
            } else {
                traversalContext = new HeterogeneousTraversalContext(g, edgeDirection, saveParentVertex, saveParentEdge,
                        true,
                        saveChild, !Parallel.isSingleThreaded(), config.getBfsThresholdSingleThreaded(),
                        dataStructureFactory);
            }
            // The queue is built after the context because it takes the context as an argument.
            queue = new HeterogeneousBfsQueue(traversalContext, config, dataStructureFactory);
        } else {
            if (edgeDirection == Direction.BOTH) {
                traversalContext = new UndirectedHomogeneousTraversalContext(g, saveParentVertex, saveParentEdge, true,
                        saveChild, !Parallel.isSingleThreaded(), config.getBfsThresholdSingleThreaded(),
                        dataStructureFactory);
            } else {
                traversalContext = new HomogeneousTraversalContext(g, edgeDirection, saveParentVertex, saveParentEdge,
                        true,
                        saveChild, !Parallel.isSingleThreaded(), config.getBfsThresholdSingleThreaded(),
                        dataStructureFactory);
            }
            queue = new HomogeneousBfsQueue(traversalContext, config, dataStructureFactory);
        }
    }

    /**
     * Overwrite this with your visit() implementation for forward traversal.
     */
    @Deprecated
    public void visitFw(int vertex) throws InterruptedException {}

    /**
     * Overwrite this with your visit() implementation for reverse traversal order (to iterate over
     * vertices in the reverse order of BFS tree construction).
     */
    @Deprecated
    public void visitRv(int vertex) throws InterruptedException {}

    /**
     * Overwrite this with your navigator() implementation.
     *
     * @param vertex
     *          vertex the vertex to check
     * @param edge
     *          id of the edge leading to the vertex from the current frontier
     * @return true if you want to include the vertex in the BFS Tree; false otherwise.
     */
    @Deprecated
    public boolean checkNavigator(int vertex, long edge) throws InterruptedException {
        // By default every vertex is approved, so every reachable vertex joins the tree.
        return true;
    }

    /**
     * Overwrite this with your visit() implementation for forward traversal.
     *
     * @param vertexTable vertex table the vertex belongs to
     * @param vertex vertex id in its vertex table
     */
    public void visitFw(GmVertexTableWithProperties vertexTable, int vertex) throws InterruptedException {
        // The default delegates to the deprecated single-table form, so subclasses that override
        // only the old method still get called.
        visitFw(vertex);
    }

    /**
     * Overwrite this with your visit() implementation for reverse traversal order (to iterate over
     * vertices in the reverse order of BFS tree construction).
     *
     * @param vertexTable vertex table the vertex belongs to
     * @param vertex vertex id in its vertex table
     */
    public void visitRv(GmVertexTableWithProperties vertexTable, int vertex) throws InterruptedException {
        visitRv(vertex);
    }

    /**
     * Overwrite this with your navigator() implementation.
     *
     * @param vertexTable vertex table the vertex belongs to
     * @param vertex vertex id in its vertex table
     * @param edgeTable edge table of the edge leading to the vertex from the current frontier
     * @param edge id of the edge leading to the vertex from the current frontier
     * @return true if you want to include the vertex in the BFS Tree; false otherwise.
     */
    public boolean checkNavigator(GmVertexTableWithProperties vertexTable, int vertex,
            GmEdgeTableWithProperties edgeTable, long edge) throws InterruptedException {
        // Falls back to the deprecated form, which ignores the tables.
        return checkNavigator(vertex, edge);
    }

    /**
     * Overwrite this if you have customized logic (i.e. user callback) to be performed at the end of
     * forward iteration
     */
    public void doEndOfLevelFw() {}

    /**
     * Overwrite this if you have customized logic (i.e. user callback) to be performed at the end of
     * reverse iteration
     */
    public void doEndOfLevelRv() {}

    /**
     * Get root vertex table.
     */
    protected final GmVertexTableWithProperties getRootTable() {
        return traversalContext.getVertexTable(rootTable);
    }

    /**
     * @return root
     */
    protected final int getRoot() {
        return root;
    }

    /**
     * @param vertex
     * @return the BFS level of the vertex in the main vertex table
     */
    @Deprecated
    protected final int getLevel(int vertex) {
        // Deprecated forms always use the main vertex table, so they only make sense on
        // homogeneous graphs.
        return getLevel(traversalContext.getMainVertexTable(), vertex);
    }

    /**
     * @param vertexTable
     * @param vertex
     * @return the BFS level of the vertex
     */
    protected final int getLevel(GmVertexTableWithProperties vertexTable, int vertex) {
        int vertexTableIndex = traversalContext.getVertexTableIndex(vertexTable);
        return traversalContext.getVisitedLevel(vertexTableIndex, vertex);
    }

    /**
     * @return the current traversed level
     */
    @Deprecated
    protected final int getCurrLevel() {
        return getCurrentLevel();
    }

    /**
     * @return the current traversed level
     */
    protected final int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Get the parent vertex table for the given vertex.
     *
     * @param vertexTable
     * @param vertex
     * @return the parent vertex table
     */
    protected final GmVertexTableWithProperties getParentVertexTable(GmVertexTableWithProperties vertexTable,
            int vertex) {
        int vertexTableIndex = traversalContext.getVertexTableIndex(vertexTable);
        int parentVertexTableIndex = traversalContext.getParentVertexTable(vertexTableIndex, vertex);
        return traversalContext.getVertexTable(parentVertexTableIndex);
    }

    /**
     * @param vertex
     * @return the parent vertex of the given node
     */
    @Deprecated
    protected final int getParentNode(int vertex) {
        return getParentVertex(vertex);
    }

    /**
     * @param vertex
     * @return the parent vertex of the given node
     */
    @Deprecated
    protected final int getParentVertex(int vertex) {
        return getParentVertex(traversalContext.getMainVertexTable(), vertex);
    }

    /**
     * @param vertexTable
     * @param vertex
     * @return the parent vertex of the given node
     */
    protected final int getParentVertex(GmVertexTableWithProperties vertexTable, int vertex) {
        int vertexTableIndex = traversalContext.getVertexTableIndex(vertexTable);
        return traversalContext.getParentVertex(vertexTableIndex, vertex);
    }

    /**
     * Get the parent edge table for the given vertex.
     *
     * @param vertexTable
     * @param vertex
     * @return the parent edge table
     */
    protected final GmEdgeTableWithProperties getParentEdgeTable(GmVertexTableWithProperties vertexTable, int vertex) {
        int vertexTableIndex = traversalContext.getVertexTableIndex(vertexTable);
        int parentEdgeTableIndex = traversalContext.getParentEdgeTable(vertexTableIndex, vertex);
        return traversalContext.getEdgeTable(parentEdgeTableIndex);
    }

    /**
     * @param vertex
     * @return the parent edge of the given node
     */
    @Deprecated
    protected final long getParentEdge(int vertex) {
        return getParentEdge(traversalContext.getMainVertexTable(), vertex);

    }

    /**
     * @param vertexTable
     * @param vertex
     * @return the parent edge of the given node
     */
    protected final long getParentEdge(GmVertexTableWithProperties vertexTable, int vertex) {
        int vertexTableIndex = traversalContext.getVertexTableIndex(vertexTable);
        return traversalContext.getParentEdge(vertexTableIndex, vertex);
    }

    /**
     * Helper function to check if the edge is a down edge (edge to child) when visiting this edge
     * from the source to destination vertex. Only works for homogeneous graphs.
     *
     * @param idx Edge id
     * @return true if it is a downedge; false otherwise
     */
    @Deprecated
    protected final boolean isDownEdge(long idx) throws InterruptedException {
        return isDownEdge(traversalContext.getMainEdgeTable(), idx);
    }

    /**
     * Helper function to check if the edge is a down edge (edge to child) when visiting this edge
     * from the source to destination vertex.
     *
     * @param edgeTable
     * @param idx
     * @return is down edge
     */
    protected final boolean isDownEdge(GmEdgeTableWithProperties edgeTable, long idx) throws InterruptedException {

        // The precondition of this function is that we test this edge in top-down direction.
        // The creation of reverse-edges should ensure this condition.

        int edgeTableIndex = traversalContext.getEdgeTableIndex(edgeTable);
        // The vertex table and the vertex id both come from the edge's destination.
        int vertexTableIndex = traversalContext.getDestinationTable(edgeTableIndex);

        GmVertexTableWithProperties vertexTable = traversalContext.getVertexTable(vertexTableIndex);
        int vertex = traversalContext.getDestinationVertex(edgeTableIndex, idx);
        long edge = traversalContext.getEdgeId(edgeTableIndex, idx);

        // only edges approved by the navigator can be down edges
        if (!checkNavigator(vertexTable, vertex, edgeTable, edge)) {
            // The navigator runs again here, so a navigator with side effects sees additional
            // calls.
            return false;
        }

        // Consider this edge as downedge, only if its end-point has been marked as visited and
        // the marking phase of edge has approved its status as downedge. Another thread may still be
        // in the middle of marking the other endpoint and we do not want this edge to be included into
        // the kernel as the status for this edge may turn out to be sideedge instead.
        // In case of undirected graph, this check will be done on both directions
        return traversalContext.hasVisitedEdge(vertexTableIndex, vertex, edgeTableIndex, edge, currentLevel);
    }

    /**
     * Helper function to check if the edge is an up edge (edge to parent) when visiting this edge
     * from the source to destination vertex. Only works for homogeneous graphs.
     *
     * @param idx Edge id
     * @return true if it is a upedge; false otherwise
     */
    @Deprecated
    protected final boolean isUpEdge(long idx) throws InterruptedException {
        return isUpEdge(traversalContext.getMainEdgeTable(), idx);
    }

    /**
     * Helper function to check if the edge is an up edge (edge to parent) when visiting this edge
     * from the source to destination vertex.
     *
     * @param edgeTable
     * @param idx
     * @return is up edge
     */
    protected final boolean isUpEdge(GmEdgeTableWithProperties edgeTable, long idx) {
        // NOTE: In case of undirected graph this check will be done along both directions
        int edgeTableIndex = traversalContext.getEdgeTableIndex(edgeTable);
        int vertexTableIndex = traversalContext.getSourceTable(edgeTableIndex);

        int vertex = traversalContext.getSourceVertex(edgeTableIndex, idx);
        // An up edge has its source exactly one level above the current vertex. At level 3, the
        // source must be at visited level 2.
        return traversalContext.getVisitedLevel(vertexTableIndex, vertex) == (currentLevel - 1);
    }

    /**
     * We will stop the BFS after this level is done
     */
    @Deprecated
    protected final void stopBfsAfterCurrentLevel() {
        stopTraversal();
    }

    /**
     * We will stop the BFS after this level is done
     */
    protected final void stopTraversal() {
        stopTraversal = true;
    }

    /**
     * Preparing the BFS
     *
     * @param rootVertex the root node of the BFS
     */
    @Deprecated
    public void prepare(int rootVertex) {
        prepare(traversalContext.getMainVertexTable(), rootVertex);
    }

    /**
     * Preparing the BFS
     *
     * @param rootTable the vertex table which contains the root node of the BFS
     * @param rootVertex the root node of the BFS
     */
    public void prepare(GmVertexTableWithProperties rootTable, int rootVertex) {
        // Minus one is the nil vertex id, so it cannot serve as the root.
        if (rootVertex == -1) {
            throw new IllegalArgumentException("root node must not be nil");
        }

        // one-time initialization
        this.alreadyExpanded = false;
        this.stopTraversal = false;
        // Stored as an index into the context, not as the table object, because every context call
        // takes indices.
        this.rootTable = traversalContext.getVertexTableIndex(rootTable);
        this.root = rootVertex;
        // Every run starts in single-threaded SMALL mode. The other per-run flags must be reset
        // here because the object can be prepared again for another root.
        this.state = State.SMALL;

        // The queue is reset before the context structures are cleared, and both happen before any
        // traversal call.
        queue.prepare();

        // reset data structures
        traversalContext.clearStructures();
    }

    /**
     * Do BFS traversal
     */
    public final void doBfsForward() throws InterruptedException {
        // The root is enqueued and marked at level 0. The level is then closed so that the first
        // SMALL round sees the root as the current frontier.
        currentLevel = 0;
        queue.add(rootTable, root);
        traversalContext.markAsVisited(rootTable, root, currentLevel);
        // False means the previous level is not kept, which is consistent with finishLevel
        // preserving it only after scan rounds.
        queue.doEndOfLevel(false);

        boolean done = false;
        while (!done) {

            switch (state) {
                case SMALL:
                    doBfsSmall();
                    break;
                case QUE:
                    doBfsQue();
                    break;
                case Q2R:
                    doBfsQ2R();
                    break;
                case RD:
                    doBfsRd();
                    break;
                case R2Q:
                    doBfsR2Q();
                    break;
                case RRD:
                    doBfsRRD();
                    break;
                case RR2Q:
                    doBfsRR2Q();
                    break;
                default:
                    break;
            }

            // The user hook runs after the whole level has expanded but before the level counter
            // is advanced.
            doEndOfLevelFw();

            // getNextState also advances currentLevel. After the loop, currentLevel therefore
            // holds the last level that was expanded, which is where doBfsReverse starts.
            done = getNextState();
        }
    }

    /**
     * Reverse BFS traversal (top-down). We iterate from the highest level to level 0.
     */
    public final void doBfsReverse() throws InterruptedException {
        // This must run after doBfsForward, because it starts from the level where the forward
        // pass stopped. It leaves currentLevel at 0.
        int currLevel = currentLevel;
        for (int level = currLevel; level >= 0; level--) {
            currentLevel = level;
            // Scan rounds such as RD and RRD only count vertices and never enqueue them, so those
            // levels are found by scanning all visited levels.
            if (!queue.isQueueRoundAtLevel(level)) {
                // queue is not up-to-date for this level. however, data is up in the arrays:
                // iterate over vertices and find vertices at fLevel

                int fLevel = level;
                traversalContext.forEachVertex((vertexTable, vertexTableIndex) -> (from, to) -> {
                    for (int currentVertex = from; currentVertex < to; currentVertex++) {
                        if (traversalContext.getVisitedLevel(vertexTableIndex, currentVertex) == fLevel) {
                            visitRv(vertexTable, currentVertex);
                        }
                    }
                });
            } else {
                queue.forEachVertexAtLevel(level, (vertexTable, vertexTableIndex) -> (from, to) -> {
                    for (int i = from; i < to; i++) {
                        int u = queue.get(vertexTableIndex, i);
                        visitRv(vertexTable, u);
                    }
                });
            }

            doEndOfLevelRv();
        }
    }

    private void doBfsSmall() throws InterruptedException {
        queue.forEachCurrentVertexSmall((vertexTable, vertexTableIndex) -> {
            return vertex -> {
                visitFw(vertexTable, vertex);

                // SMALL is single-threaded, so the plain add and markAsVisited calls need no
                // atomic claim.
                traversalContext.forEachNeighbor(vertexTableIndex, vertex, this::visitNeighborSmall);
            };
        });
    }

    private void visitNeighborSmall(int vertexTableIndex, int vertex, GmVertexTableWithProperties currVertexTable,
            int currVertexTableIndex, int n, GmEdgeTableWithProperties edgeTable, int edgeTableIndex, long e)
            throws InterruptedException {
        // if expanded vertex already visited - just skip
        if (!traversalContext.hasVisited(currVertexTableIndex, n)) {
            // not yet visited - navigator might approve child
            if (!checkNavigator(currVertexTable, n, edgeTable, e)) {
                // A rejected vertex stays unvisited and can still be reached through another edge
                // later in the round.
                return;
            }

            // navigator visited, tree edge
            queue.add(currVertexTableIndex, n);
            // A newly found vertex gets level current plus one. Exactly one parent and one tree
            // edge are recorded for it.
            traversalContext.markAsVisited(currVertexTableIndex, n, currentLevel + 1);
            traversalContext.markAsVisitedEdge(edgeTableIndex, e);
            traversalContext.setParent(currVertexTableIndex, n, vertexTableIndex, vertex, edgeTableIndex, e);
        } else if (checkNavigator(currVertexTable, n, edgeTable, e)) {
            // vertex visited but is it a child or cross edge?
            traversalContext.markAsVisitedEdge(currVertexTableIndex, n, edgeTableIndex, e, currentLevel);
        }
    }

    /**
     * Do Top-down BFS
     */
    private void doBfsQue() throws InterruptedException {
        queue.forEachCurrentVertex((vertexTable, vertexTableIndex) -> {
            return (from, to) -> {
                for (int i = from; i < to; i++) {
                    int vertex = queue.getForCurrentLevel(vertexTableIndex, i);
                    visitFw(vertexTable, vertex);
                    traversalContext.forEachNeighbor(vertexTableIndex, vertex, this::visitNeighborQue);
                }

                // Merges the thread-local discoveries into the next queue once this thread's chunk
                // is done.
                queue.finishThread();
            };
        });
    }

    private void visitNeighborQue(int vertexTableIndex, int vertex, GmVertexTableWithProperties currVertexTable,
            int currVertexTableIndex, int n, GmEdgeTableWithProperties edgeTable, int edgeTableIndex, long e)
            throws InterruptedException {
        // if expanded vertex already visited - just skip
        // handle undirected edges: we need to check cross edges
        if (!traversalContext.hasVisitedLarge(currVertexTableIndex, n)) {
            // not yet visited - navigator might approve child
            if (!checkNavigator(currVertexTable, n, edgeTable, e)) {
                return;
            }

            // Parallel threads may reach the same vertex. Only the thread that wins the atomic
            // claim enqueues it and sets its level and parent, so each vertex is added exactly
            // once.
            boolean set = traversalContext.tryMarkAsVisited(currVertexTableIndex, n);
            if (set) {
                queue.addLocal(currVertexTableIndex, n);
                traversalContext.setVisitedLevel(currVertexTableIndex, n, currentLevel + 1);
                traversalContext.setParentLarge(currVertexTableIndex, n, vertexTableIndex, vertex, edgeTableIndex, e);
            }
            // Here visitedEdge[edgeId] should be taken care of by only one thread
            traversalContext.markAsVisitedEdgeLarge(edgeTableIndex, e);
        } else if (checkNavigator(currVertexTable, n, edgeTable, e)) {
            // An already visited neighbor is passed with the current level, so the context can
            // tell a down edge from a cross edge.
            traversalContext.markAsVisitedEdgeLarge(currVertexTableIndex, n, edgeTableIndex, e, currentLevel);
        }
    }

    /**
     * Do a (pull) round scanning all vertices and expanding those at the current level, counting the
     * newly discovered vertices.
     */
    private void doBfsRd() throws InterruptedException {
        traversalContext.forEachVertex((vertexTable, vertexTableIndex) -> {
            return (from, to) -> {
                int localCnt = 0;
                for (int currentVertex = from; currentVertex < to; currentVertex++) {
                    if (traversalContext.getVisitedLevel(vertexTableIndex, currentVertex) == currentLevel) {
                        visitFw(vertexTable, currentVertex);
                        localCnt += traversalContext.accumulateForEachNeighbor(vertexTableIndex, currentVertex,
                                this::visitNeighborRd);
                    }
                }
                // RD never fills the queue. It only counts the new vertices, so getNextCount can
                // decide on termination and the next state.
                queue.addToNextCount(vertexTableIndex, localCnt);
            };
        });
    }

    private int visitNeighborRd(int localCount, int vertexTableIndex, int vertex,
            GmVertexTableWithProperties currVertexTable, int currVertexTableIndex, int n,
            GmEdgeTableWithProperties edgeTable, int edgeTableIndex, long e) throws InterruptedException {
        if (!traversalContext.hasVisitedLarge(currVertexTableIndex, n)) {
            // not yet visited - navigator might approve child
            if (!checkNavigator(currVertexTable, n, edgeTable, e)) {
                // The count is returned unchanged, so a rejected edge adds nothing to the level
                // size.
                return localCount;
            }

            // discovers new vertex
            boolean set = traversalContext.tryMarkAsVisited(currVertexTableIndex, n);
            if (set) {
                // -- local count of newly discovered verts for queue size upate later
                localCount++;

                traversalContext.setVisitedLevel(currVertexTableIndex, n, currentLevel + 1);
                traversalContext.setParentLarge(currVertexTableIndex, n, vertexTableIndex, vertex, edgeTableIndex, e);
            }
            // Here visitedEdge[edgeId] should be taken care of by only one thread
            traversalContext.markAsVisitedEdgeLarge(edgeTableIndex, e);
        } else if (checkNavigator(currVertexTable, n, edgeTable, e)) {
            traversalContext.markAsVisitedEdgeLarge(currVertexTableIndex, n, edgeTableIndex, e, currentLevel);
        }
        return localCount;
    }

    /**
     * The pull direction: each unvisited vertex (level minus two) looks for any parent on the
     * current level. Vertices that are already on the frontier are only visited.
     */
    private void doBfsRRD() throws InterruptedException {
        traversalContext.forEachVertex((vertexTable, vertexTableIndex) -> {
            return (from, to) -> {
                int localCount = 0;
                for (int currentVertex = from; currentVertex < to; currentVertex++) {
                    if (traversalContext.getVisitedLevel(vertexTableIndex, currentVertex) == currentLevel) {
                        visitFw(vertexTable, currentVertex);
                    } else if (traversalContext.getVisitedLevel(vertexTableIndex, currentVertex) == -2) {
                        // no eager checking in this mode
                        if (checkNavigator(vertexTable, currentVertex, null, 0L)) { // does call to navigator()
                            if (traversalContext.testExistsParent(vertexTableIndex, currentVertex,
                                    this::checkParentRRD)) {
                                localCount++;
                                // No atomic claim is needed here, because each vertex is owned by
                                // the single chunk that scans it.
                                traversalContext.markAsVisitedLarge(vertexTableIndex, currentVertex, currentLevel + 1);
                            }
                        }
                    }
                }
                queue.addToNextCount(vertexTableIndex, localCount);
            };
        });
    }

    private boolean checkParentRRD(int vertexTableIndex, int currentVertex, int currNbrTableIndex, int n, int sidx,
            long e) {
        // Takes the first neighbor at the current level. Parents found at the same level are
        // interchangeable for the tree, and testExistsParent stops once the callback returns true.
        if (traversalContext.getVisitedLevel(currNbrTableIndex, n) == currentLevel) {
            // get first ready parent (note that we are doing this in parallel and so there may be more parents
            // ready by time and even some of them being on the same level)
            traversalContext.setParentLarge(vertexTableIndex, currentVertex, currNbrTableIndex, n, sidx, e);

            // this is the end of this run
            return true;
        }

        // parent not ready yet
        return false;
    }

    /**
     * Do a (pull) round iterating the current round that was populated by the previous push round.
     */
    private void doBfsQ2R() throws InterruptedException {
        // Expands the queue the previous push round filled, but counts discoveries instead of
        // enqueuing them. This is the handover from push to scan.
        queue.forEachCurrentVertex((vertexTable, vertexTableIndex) -> {
            return (from, to) -> {
                int localCnt = 0;

                for (int i = from; i < to; i++) { // over all current vertices

                    // expand and discover the neighboring vertex
                    int vertex = queue.getForCurrentLevel(vertexTableIndex, i);

                    visitFw(vertexTable, vertex);
                    localCnt += traversalContext.accumulateForEachNeighbor(vertexTableIndex, vertex,
                            this::visitNeighborRd);
                }
                queue.addToNextCount(vertexTableIndex, localCnt);
            };
        });
    }

    /**
     * Do a (push) round scanning all vertices for the current level, adding newly discovered vertices
     * to the queue.
     */
    private void doBfsR2Q() throws InterruptedException {
        // Rebuilds a real queue after scan rounds. The frontier is found by scanning levels, and
        // discoveries go to thread-local queues as in QUE.
        traversalContext.forEachVertex((vertexTable, vertexTableIndex) -> {
            return (from, to) -> {

                for (int vertex = from; vertex < to; vertex++) { // over all current vertices
                    // get the parent at level L
                    if (traversalContext.getVisitedLevel(vertexTableIndex, vertex) == currentLevel) {
                        visitFw(vertexTable, vertex);
                        traversalContext.forEachNeighbor(vertexTableIndex, vertex, this::visitNeighborQue);
                    }
                }

                queue.finishThread();
            };
        });
    }

    // like RRD, but newly discovered vertices are also added to the queue for the switch back to QUE
    private void doBfsRR2Q() throws InterruptedException {
        traversalContext.forEachVertex((vertexTable, vertexTableIndex) -> {
            return (from, to) -> {
                for (int currentVertex = from; currentVertex < to; currentVertex++) {
                    if (traversalContext.getVisitedLevel(vertexTableIndex, currentVertex) == currentLevel) {
                        visitFw(vertexTable, currentVertex);
                    } else if (traversalContext.getVisitedLevel(vertexTableIndex, currentVertex) == -2) {
                        // no eager checking in this mode
                        if (checkNavigator(vertexTable, currentVertex, null, 0L)) { // does call to navigator()
                            if (traversalContext.testExistsParent(vertexTableIndex, currentVertex,
                                    this::checkParentRRD)) {
                                traversalContext.markAsVisitedLarge(vertexTableIndex, currentVertex, currentLevel + 1);
                                // Unlike RRD, new vertices are also enqueued so the next QUE round
                                // has a frontier. No count is added here, so the queue presumably
                                // supplies the next count through finishThread.
                                queue.addLocal(vertexTableIndex, currentVertex);
                            }
                        }
                    }
                }

                queue.finishThread();
            };
        });
    }

    /**
     * This is the state transition method that determines which method to use for the next level
     */
    private boolean getNextState() {

        int nextCount = queue.getNextCount();

        // Zero new vertices means the frontier is exhausted. This is checked before the stop flag,
        // and either one ends the loop before the level counter advances.
        if (nextCount == 0) { // get the count of newly discovered vertices for next round
            LOG.trace("BFS has finished");
            return true;
        }

        if (stopTraversal) {
            LOG.trace("BFS has finished forcefully");
            return true;
        }

        State nextState = selectNextState(state);

        LOG.trace("{} -> {} (c = {})", state, nextState, nextCount);

        // The outgoing state decides whether the previous level is preserved, so the level must be
        // finished before state is overwritten.
        finishLevel(state);

        state = nextState;

        return false;
    }

    private State selectNextState(State currentState) {
        switch (currentState) {
            case SMALL:
                // Leaving SMALL resizes the queue and initializes the large structures that the
                // parallel modes rely on.
                if (queue.queThresholdReached()) {
                    prepareQue();
                    return State.QUE;
                }
                return State.SMALL;
            case QUE:
                // The expansion to a scan mode happens at most once per run. After a return to
                // QUE, the traversal stays in push mode.
                if (alreadyExpanded) {
                    return State.QUE; // round2 for QUE
                }
                if (queue.rrdThresholdReached()) {
                    alreadyExpanded = true;
                    // Straight to a full scan, with RRD only when reverse edges allow it and
                    // children are not saved.
                    return useRrdMode ? State.RRD : State.RD; // this will do expansion L
                }
                if (queue.rdThresholdReached()) {
                    alreadyExpanded = true;
                    return State.Q2R; // discovery L and expansion L+1
                }
                return State.QUE; // continue with QUE
            case RD:
                if (useRrdMode && queue.rrdThresholdReached()) {
                    return State.RRD;
                }
                if (queue.backToQueThresholdReached()) {
                    return State.R2Q;
                }
                return State.RD;
            case Q2R:
                // Q2R lasts exactly one level and is always followed by a scan mode.
                return useRrdMode && queue.rrdThresholdReached() ? State.RRD : State.RD;
            case R2Q:
            case RR2Q:
                // Both transition states last one level and always return to QUE, which then stays
                // in QUE because alreadyExpanded is set.
                return State.QUE;
            case RRD:
                return queue.backToQueThresholdReached() ? State.RR2Q : State.RRD;
            default:
                throw new IllegalArgumentException("Illegal BFS state: " + currentState);
        }
    }

    private void prepareQue() {
        queue.resize();
        traversalContext.initStructures();
    }

    private void finishLevel(State state) {
        currentLevel++;
        // Scan rounds do not enqueue the level they discover, so the queue keeps the previous
        // level instead of discarding it.
        queue.doEndOfLevel(state == State.RD || state == State.RRD || state == State.Q2R);
    }

    @Override
    public void close() {
        // Closes both resources, the context and the queue, owned by this object.
        AutoCloseableHelper.closeAll(traversalContext, queue);
    }

}
