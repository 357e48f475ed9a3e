/*
 * Builds a new graph of the same type as the source that holds only the vertices and edges a
 * SubgraphFilter keeps, and copies their properties and labels over. Each static factory wraps its
 * filter, constructs the mutator and runs mutate inside try-with-resources, so close also closes
 * the filter result. doMutate evaluates the filter into keep-vertex and keep-edge bitsets and
 * gives the kept vertices dense new ids. A first parallel pass counts the kept edges per vertex to
 * size the new CSR arrays, and a second parallel pass fills them. Directed and undirected graphs
 * differ only in edge counting and edge numbering, which a SubgraphHelper chosen in the
 * constructor handles.
 */
package oracle.pgx.runtime.mutation;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.evaluation.subgraph.EdgeResultSetSubgraphFilter;
import oracle.pgx.filter.evaluation.subgraph.SubgraphFilter;
import oracle.pgx.filter.evaluation.subgraph.SubgraphFilterResult;
import oracle.pgx.filter.evaluation.subgraph.VertexResultSetSubgraphFilter;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.bitset.IntBitSet;
import oracle.pgx.runtime.util.bitset.LongBitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts a subgraph by evaluating a filter on the vertices / edges of a graph
 */
public class Subgraph<G extends GmGraph> extends MutatorHelper<G, G> {

    private static final Logger LOG = LoggerFactory.getLogger(Subgraph.class);

    protected SubgraphFilter filter;
    /**
     * Filled by doMutate from the filter evaluation and closed in close.
     */
    protected SubgraphFilterResult result;
    private final SubgraphHelper subgrapher;
    /**
     * Number of kept vertices; while the mapping is built it is also the next free new vertex id.
     */
    protected int nodeCount;

    public Subgraph(
            DataStructureFactory dataStructureFactory,
            G source,
            SubgraphFilter filter,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels
    ) {
        super(dataStructureFactory,
                getGraphOfSameType(source, dataStructureFactory),
                source,
                vertexProps, edgeProps, vertexLabels, edgeLabels, null, false);
        this.filter = filter;

        // isUndirected is set by the superclass constructor, so the helper can only be picked
        // after super returns.
        subgrapher = isUndirected ? new UndirectedSubgraphHelper() : new DirectedSubgraphHelper();

        source.makeReverseEdges();
    }

    /**
     * Turns a user GraphFilter into a SubgraphFilter using the prepare context and runs the
     * extraction; the mutator is closed whether mutate returns or throws.
     */
    public static <G extends GmGraph> MutationResult<G> createSubgraphFromFilter(
            DataStructureFactory dataStructureFactory,
            G graph,
            GraphFilter graphFilter,
            PrepareContext prepareContext,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels
    ) {
        SubgraphFilter filter = SubgraphFilter.createFromGraphFilter(graphFilter, prepareContext);

        try (Subgraph<G> creator = new Subgraph<>(
                dataStructureFactory,
                graph,
                filter,
                vertexProps,
                edgeProps,
                vertexLabels,
                edgeLabels)) {
            return creator.mutate();
        }
    }

    /**
     * Uses the given vertex collection as the filter, so the kept vertices come from that
     * collection rather than from an expression.
     */
    public static <G extends GmGraph> MutationResult<G> createSubgraphFromResultVertexSetFilter(
            DataStructureFactory dataStructureFactory,
            G graph,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels,
            VertexCollection vertexCollection
    ) {
        SubgraphFilter filter = new VertexResultSetSubgraphFilter(vertexCollection);

        try (Subgraph<G> creator = new Subgraph<>(
                dataStructureFactory,
                graph,
                filter,
                vertexProps,
                edgeProps,
                vertexLabels,
                edgeLabels)) {
            return creator.mutate();
        }
    }

    /**
     * Uses the given edge collection as the filter, so the kept edges come from that collection
     * rather than from an expression.
     */
    public static <G extends GmGraph> MutationResult<G> createSubgraphFromResultEdgeSetFilter(
            DataStructureFactory dataStructureFactory,
            G graph,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels,
            EdgeCollection edgeCollection
    ) {
        SubgraphFilter filter = new EdgeResultSetSubgraphFilter(edgeCollection);

        try (Subgraph<G> creator = new Subgraph<>(
                dataStructureFactory,
                graph,
                filter,
                vertexProps,
                edgeProps,
                vertexLabels,
                edgeLabels)) {
            return creator.mutate();
        }
    }

    /**
     * Builds the filter from a bare filter expression, with filterType telling how the expression
     * is applied.
     */
    public static <G extends GmGraph> MutationResult<G> createSubgraphFromFilterExpression(
            DataStructureFactory dataStructureFactory,
            G graph,
            FilterExpression filterExpression,
            PrepareContext prepareContext,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabels,
            FilterType filterType
    ) {
        SubgraphFilter filter = SubgraphFilter.createFromGraphFilterExpression(
                filterExpression,
                prepareContext,
                filterType
        );

        try (Subgraph<G> creator = new Subgraph<>(
                dataStructureFactory,
                graph,
                filter,
                vertexProps,
                edgeProps,
                vertexLabels,
                edgeLabels)) {
            return creator.mutate();
        }
    }

    /**
     * The order matters: createGraph reads the filter result's bitsets, vertex values can only be
     * copied once nodeCount and the old-to-new mapping exist, and overrideGraphData installs the
     * finished arrays last.
     */
    @Override
    protected void doMutate() {
        final StopWatch stopWatch = StopWatch.startLiveWatch("Subgraph");

        // Overridable hook that runs before evaluation; afterFilter runs between evaluation and
        // graph construction, so a subclass can act on result.
        prepareFilter();

        stopWatch.split("Prepare Filtering");
        result = filter.evaluateOn(source, getDataStructureFactory());
        afterFilter();
        stopWatch.split("Evaluate Filter");
        createGraph(stopWatch);

        stopWatch.split("Creating new graph");

        LOG.debug("Filtered graph: {} vertices, {} edges", nodeCount, newEdgeCount);

        updateVertexValues(nodeCount);
        stopWatch.split("Update vertex values");

        overrideGraphData();

        stopWatch.splitAndStop("Empower new graph");

    }

    private void createGraph(StopWatch stopWatch) {
        IntBitSet keepNode = result.getKeepVertex();
        LongBitSet keepEdge = result.getKeepEdge();

        // Directed graphs carry no index-to-edge-id table, so this stays null for them.
        newIdxToEdgeId = isUndirected ? ((UndirectedGmGraph) source).getIdxToEdgeId() : null;

        // distribute new nodeIndices
        nodeCount = 0;

        long newNodeIdxSize = result.getNodeIdxSize();

        // Kept vertices get consecutive new ids in old-id order and dropped ones get -1. For
        // example, keeping vertices 0, 2 and 3 of four gives the mapping [0, -1, 1, 2] and
        // nodeCount 3.
        nodeOldIdToNewId = new int[source.numNodes()];

        for (int n = 0; n < source.numNodes(); n++) {
            if (keepNode.get(n)) {
                nodeOldIdToNewId[n] = nodeCount++;
            } else {
                nodeOldIdToNewId[n] = -1;
            }
        }
        stopWatch.split("Creating node mapping");

        // One slot per kept vertex plus a sentinel, so newBegin[v+1] - newBegin[v] becomes v's
        // kept out-degree.
        newBegin = new long[nodeCount + 1];

        // Must run after the mapping exists, because it indexes newBegin by new vertex id.
        calculateEdgeOffsets(keepNode, keepEdge);

        // The adjacency array is sized from the filter result's node index size.
        newNodeIdx = getDataStructureFactory().allocateIntArray(newNodeIdxSize);

        if (isUndirected) {
            newIdxToEdgeId = getDataStructureFactory().allocateLongArray(newNodeIdxSize, Initialize.NO_INIT);
        }

        // A directed graph has one edge per adjacency slot. An undirected graph stores each edge
        // twice, so its count comes from the forward-copy tally in beginEdgeIds.
        newEdgeCount = subgrapher.getNumEdges(newNodeIdxSize);

        // Properties are allocated at their final sizes before createEdges copies edge values into
        // them.
        allocateProperties(newEdgeCount, nodeCount);

        createEdges(keepEdge);

        // The edge bitset is closed once every kept edge has been written.
        keepEdge.close();
    }

    protected void prepareFilter() {
    }

    protected void afterFilter() {
    }

    /**
     * Second parallel pass: each kept source vertex writes its kept edges, in their original
     * order, into its own range of newNodeIdx starting at newBegin[newId], so no two threads write
     * the same slot.
     */
    private void createEdges(LongBitSet keepEdge) {
        Parallel.foreach(new ThreadPool.ForEachInt(source.numNodes()) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                for (int src = from; src < to; src++) {

                    int newId = nodeOldIdToNewId[src];

                    // has this source node been kept?
                    if (newId != -1) {
                        long curEdgeIndex = newBegin[newId];
                        // Directed edge ids equal adjacency positions. Undirected ids start at the
                        // vertex's forward-copy offset in beginEdgeIds and advance only when the
                        // helper assigns an id.
                        long nextEdgeId = isUndirected ? beginEdgeIds[src] : curEdgeIndex;

                        for (long idx = source.begin(src); idx < source.begin(src + 1); idx++) {
                            if (keepEdge.get(idx)) {
                                nextEdgeId = subgrapher.createEdge(src, curEdgeIndex, nextEdgeId, idx);
                                curEdgeIndex++;
                            }
                        }
                    }
                }
            }
        });

        // Backward copies (src > dest) get no id in the loop, so their ids are computed only after
        // every forward id exists.
        if (isUndirected) {
            calculateBackwardEdgeIds();
        }
    }

    /**
     * First parallel pass. It counts the kept edges of each kept vertex into newBegin[newId + 1]
     * and, for undirected graphs, the forward copies into beginEdgeIds[src + 1]. Each vertex
     * touches only its own slots, so the unsynchronized increments do not race.
     */
    private void calculateEdgeOffsets(IntBitSet keepNode, LongBitSet keepEdge) {
        final LongArray begin = source.getBegin();
        Parallel.foreach(new ThreadPool.ForEachInt(source.numNodes()) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                // Count number of edges to be copied for each source node (scatter)
                for (int src = from; src < to; src++) {
                    if (keepNode.get(src)) {
                        countKeptEdgesForVertex(src, begin, keepEdge);
                    }
                }
            }
        });

        // createEdges reads newBegin[newId] as a start offset, so the per-vertex counts have to be
        // accumulated into offsets here first.
        accumulateBeginArrays();
    }

    private void countKeptEdgesForVertex(int src, LongArray begin, LongBitSet keepEdge) {
        long end = begin.get(src + 1);
        for (long idx = begin.get(src); idx < end; idx++) {
            if (keepEdge.get(idx)) {
                newBegin[nodeOldIdToNewId[src] + 1]++;
                // Only the copy with src <= dest counts toward undirected edge ids, so each
                // undirected edge is numbered from one side only.
                if (isUndirected && src <= source.nodeIdx(idx)) {
                    beginEdgeIds[src + 1]++;
                }
            }
        }
    }

    /**
     * Closes the superclass resources first, then the filter result produced by doMutate.
     */
    @Override
    public void close() {
        super.close();
        result.close();
    }


    /**
     * Strategy for the direction-dependent parts: how many edges the new graph has, and how one
     * kept adjacency entry is written and numbered.
     */
    private interface SubgraphHelper {
        long getNumEdges(long newNodeIdxSize);

        long createEdge(int src, long curEdgeIndex, long newEdgeId, long idx);
    }

    private class DirectedSubgraphHelper implements SubgraphHelper {

        @Override
        public long getNumEdges(long newNodeIdxSize) {
            return newNodeIdxSize;
        }

        /**
         * Example: a kept vertex whose range starts at 3, with kept old entries 7 and 9, writes
         * them to slots 3 and 4 as edges 3 and 4 and copies properties from old edges 7 and 9.
         */
        @Override
        public long createEdge(int src, long curEdgeIndex, long newEdgeId, long idx) {
            int dest = source.nodeIdx(idx);
            long oldEdgeId = idx;
            edgePropertyUpdater.setValues(newEdgeId, oldEdgeId);
            newNodeIdx.set(curEdgeIndex, nodeOldIdToNewId[dest]);
            newEdgeId++;

            return newEdgeId;
        }
    }

    private class UndirectedSubgraphHelper implements SubgraphHelper {

        @Override
        public long getNumEdges(long newNodeIdxSize) {
            // Takes the final entry of beginEdgeIds, floored at 0, as the new edge count.
            return Math.max(0, beginEdgeIds[beginEdgeIds.length - 1]);
        }

        @Override
        public long createEdge(int src, long curEdgeIndex, long newEdgeId, long idx) {
            LongArray idxToEdgeId = ((UndirectedGmGraph) source).getIdxToEdgeId();

            int dest = source.nodeIdx(idx);

            // edge properties and idxToEdgeId are only set for the forward copy of an undirected edge
            if (src <= dest) {
                // The old id comes from the source's undirected id table. Because newEdgeId
                // advances only here, a vertex with kept edges to a lower and a higher neighbour
                // spends an id only on the higher one.
                long oldEdgeId = idxToEdgeId.get(idx);
                newIdxToEdgeId.set(curEdgeIndex, newEdgeId);
                edgePropertyUpdater.setValues(newEdgeId, oldEdgeId);

                newEdgeId++;
            }
            // Both copies record the neighbour's new id in the adjacency array.
            newNodeIdx.set(curEdgeIndex, nodeOldIdToNewId[dest]);


            return newEdgeId;
        }
    }
}
