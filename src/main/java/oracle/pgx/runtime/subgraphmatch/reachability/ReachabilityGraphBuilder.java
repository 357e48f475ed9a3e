/*
 * Builds a reachability graph in which each vertex that passes the query's first vertex filter is
 * linked directly to every vertex it reaches along a path matching the query's vertex filters,
 * edge filters and directions. Each vertex table is scanned in parallel segments, and each worker
 * expands its segment's start vertices stage by stage through getNeighborsConnectedByPath. That
 * method fans out through getNeighborConnectedByEdge and its per-direction helper down to the
 * adjacency scan in addNeighborsConnectedByEdge. Results go into a per-worker PartialGraph, and
 * all of these are merged after the loop into one GraphBuilder with a vertex table builder per old
 * table and an edge table builder per (source, destination) table pair. The built graph is
 * returned, and the caller's map receives the old-to-new vertex table correspondence.
 */
package oracle.pgx.runtime.subgraphmatch.reachability;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.Pair;
import oracle.pgx.common.types.Direction;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.graphconstruction.EdgeTableBuilder;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.graphconstruction.VertexTableBuilder;
import oracle.pgx.runtime.subgraphmatch.ForEachIntWithStateForSubgraphMatch;
import oracle.pgx.runtime.subgraphmatch.OperatorHelpers;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.partialgraph.PartialGraph;
import oracle.pgx.runtime.subgraphmatch.partialgraph.PartialGraphCollection;
import oracle.pgx.runtime.subgraphmatch.partialgraph.PartialNeighborhood;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public class ReachabilityGraphBuilder {

    /**
     * Graph whose vertex and edge tables are traversed; taken from the match context in the
     * constructor.
     */
    private final GmGraph graph;
    private final SubgraphMatchContext subMatchCtx;
    /**
     * Supplies the unprepared vertex filters, edge filters and per-edge directions; walking
     * forward, stage k uses edge filter k and vertex filter k+1, so vertexFilters must be longer
     * than edgeFilters.
     */
    private final RpqQuery rpqQuery;

    public ReachabilityGraphBuilder(SubgraphMatchContext subgraphMatchContext, RpqQuery rpqQuery) {
        this.subMatchCtx = subgraphMatchContext;
        this.graph = subMatchCtx.getGraph();
        this.rpqQuery = rpqQuery;
    }

    /**
     * Per-worker state returned by threadInitInternal and handed to each of that worker's segments
     * and to threadEndInternal, so its maps are not shared between workers.
     */
    private static final class ReachabilityGraphConstructionThreadState {
        /**
         * The worker's own PartialGraph, registered in the shared collection, which receives all
         * of this worker's segment results.
         */
        final PartialGraph localPartialGraph;
        /**
         * First vertex filter, prepared against the table being scanned; it decides which vertices
         * start a path.
         */
        final FilterNode firstVertexFilter;
        final EvaluationContextOverNodes localNodeFilterEvalCtx;
        /**
         * One map per vertex filter position, filled lazily with that filter prepared for each
         * vertex table a path reaches at that position.
         */
        final List<Map<GmVertexTable, FilterNode>> vertexFiltersPerStagePerTable;
        /**
         * One map per edge filter position, filled lazily with that filter prepared for each edge
         * table traversed at that position.
         */
        final List<Map<GmEdgeTable, FilterNode>> edgeFiltersPerStagePerTable;

        ReachabilityGraphConstructionThreadState(PartialGraph localPartialGraph, FilterNode firstVertexFilter,
                                                 EvaluationContextOverNodes localNodeFilterEvalCtx, List<Map<GmVertexTable, FilterNode>> vertexFiltersPerStagePerTable, List<Map<GmEdgeTable, FilterNode>> edgeFiltersPerStagePerTable) {
            this.localPartialGraph = localPartialGraph;
            this.firstVertexFilter = firstVertexFilter;
            this.localNodeFilterEvalCtx = localNodeFilterEvalCtx;
            this.vertexFiltersPerStagePerTable = vertexFiltersPerStagePerTable;
            this.edgeFiltersPerStagePerTable = edgeFiltersPerStagePerTable;
        }
    }

    /**
     * Fills oldVertexTablesToNewVertexTables as a side effect; an old table gets an entry only if
     * some worker stored neighbors with it as source or destination, so tables with no matching
     * paths are absent from both the map and the new graph.
     */
    public GmGraph buildReachabilityGraph(Map<GmVertexTable, GmVertexTable> oldVertexTablesToNewVertexTables) {

        // used for building new tables
        // builders are mapped back to the old tables so that the new tables can be mapped to the old ones after building
        try (GraphBuilder graphBuilder = new GraphBuilder(true)) {
            // Shared across all outer-loop iterations, so a table reached first as a destination
            // and later as a source reuses one builder.
            Map<GmVertexTable, VertexTableBuilder> oldVertexTablesToBuilders = new HashMap<>();
            // Reverse lookup used after build() to translate each builder's new table back to its
            // old table.
            Map<VertexTableBuilder, GmVertexTable> vertexTableBuildersToOldTables = new HashMap<>();
            // One edge table builder per ordered pair of old source and destination tables.
            Map<Pair<GmVertexTable, GmVertexTable>, EdgeTableBuilder> oldVertexTablePairsToBuilders = new HashMap<>();

            // The current table acts as the source of paths; its partial results are merged into
            // the builders before the next table is scanned.
            for (GmVertexTable vertexTable : graph.getVertexTables()) {
                // used for combining all partial results
                PartialGraphCollection partialGraphCollection = new PartialGraphCollection();

                // Vertices 0 to numVertices-1 of the table are split into segments; the collection
                // is read only after foreach returns.
                Parallel.foreach(
                        new ForEachIntWithStateForSubgraphMatch<ReachabilityGraphConstructionThreadState>(vertexTable.numVertices(), subMatchCtx) {

                    // Filters are prepared here so each worker holds its own prepared copies; the
                    // per-stage caches start empty and are filled on demand in
                    // getNeighborsConnectedByEdgeForDirection.
                    @Override
                    protected ReachabilityGraphConstructionThreadState threadInitInternal() {
                        // filters are prepared per thread
                        FilterNode[] vertexFilters = rpqQuery.unpreparedVertexFilters;
                        FilterNode[] edgeFilters = rpqQuery.unpreparedEdgeFilters;

                        PrepareContextOverNodes vertexPrepareContext = new PrepareContextOverNodes(subMatchCtx, vertexTable);
                        // Index 0 is the start-vertex filter, so the query needs at least one
                        // vertex filter.
                        FilterNode firstVertexFilter = OperatorHelpers.prepareFilterNodeAsMatcher(vertexPrepareContext, vertexFilters[0]);
                        EvaluationContextOverNodes threadLocalNodeFilterEvalCtx =
                                new EvaluationContextOverNodes(subMatchCtx, vertexTable);

                        List<Map<GmVertexTable, FilterNode>> vertexFiltersPerStagePerTable  = new ArrayList<>();
                        for (int f = 0; f < vertexFilters.length; f++) {
                            vertexFiltersPerStagePerTable.add(new HashMap<>());
                        }
                        List<Map<GmEdgeTable, FilterNode>> edgeFiltersPerStagePerTable  = new ArrayList<>();
                        for (int f = 0; f < edgeFilters.length; f++) {
                            edgeFiltersPerStagePerTable.add(new HashMap<>());
                        }

                        // addPartialGraph registers a fresh PartialGraph in the collection shared
                        // by all workers of this table and returns it for this worker alone.
                        return new ReachabilityGraphConstructionThreadState(partialGraphCollection.addPartialGraph(),
                                        firstVertexFilter,
                                        threadLocalNodeFilterEvalCtx,
                                        vertexFiltersPerStagePerTable,
                                        edgeFiltersPerStagePerTable);
                    }

                    @Override
                    protected void doSegmentInternal(final int from, final int to, final ReachabilityGraphConstructionThreadState threadState) {
                        final PartialGraph pg = threadState.localPartialGraph;
                        final FilterNode firstVertexFilter = threadState.firstVertexFilter;
                        final EvaluationContextOverNodes evaluationContextOverNodes = threadState.localNodeFilterEvalCtx;
                        final List<Map<GmVertexTable, FilterNode>> vertexFiltersPerStagePerTable = threadState.vertexFiltersPerStagePerTable;
                        final List<Map<GmEdgeTable, FilterNode>> edgeFiltersPerStagePerTable = threadState.edgeFiltersPerStagePerTable;
                        // Results are stored with the scanned table as source; the neighborhood is
                        // created on the first segment and reused by later ones.
                        final PartialNeighborhood localPartialNeighborhood =  pg.getPartialNeighborhood(vertexTable);
                        // Runs the search forward (isReversed false); the result maps each reached
                        // destination table to start vertex -> set of path end vertices in that
                        // table.
                        final Map<GmVertexTable, Int2ObjectMap<IntSet>> resPerTable =
                                getNeighborsConnectedByPath(vertexTable, from, to, false, firstVertexFilter, evaluationContextOverNodes,
                                        vertexFiltersPerStagePerTable, edgeFiltersPerStagePerTable);
                        // add replaces any earlier set stored for the same vertex and destination
                        // table; this call only produces start vertices from its own from..to
                        // range.
                        resPerTable.forEach((otherTable, results) -> {
                            results.forEach((vertex, nodes) -> {
                                localPartialNeighborhood.add(otherTable, vertex, nodes);
                            });
                        });
                    }

                    // Called after the worker has handled its segments.
                    @Override
                    protected void threadEndInternal(final ReachabilityGraphConstructionThreadState threadState) {
                        // Every segment creates a neighborhood even when it finds no path; an
                        // empty one left here would make the merge loop create a vertex table
                        // builder for a source with no edges.
                        final PartialGraph pg = threadState.localPartialGraph;
                        // Remove empty neighborhoods.
                        pg.getAllNeighborhoodMaps().entrySet().removeIf(n -> n.getValue().getAllAdjacencyLists().isEmpty());
                    }

                });

                // Runs sequentially after the parallel loop, so the builder maps are touched by
                // one thread only.
                for (PartialGraph partialGraph: partialGraphCollection.getPartialGraphs()) {
                    Map<GmVertexTable, PartialNeighborhood> partialNeighborhoodMaps = partialGraph.getAllNeighborhoodMaps();

                    for (Map.Entry<GmVertexTable, PartialNeighborhood> partialNeighborhoodEntry : partialNeighborhoodMaps.entrySet()) {
                        GmVertexTable sourceTable = partialNeighborhoodEntry.getKey();
                        VertexTableBuilder sourceVertexTableBuilder = oldVertexTablesToBuilders.computeIfAbsent(sourceTable,
                                vt -> graphBuilder.getNewVertexTableBuilder());

                        vertexTableBuildersToOldTables.put(sourceVertexTableBuilder, sourceTable);

                        PartialNeighborhood partialNeighborhood = partialNeighborhoodEntry.getValue();
                        Map<GmVertexTable, Int2ObjectMap<IntSet>> allAdjacencyLists = partialNeighborhood.getAllAdjacencyLists();


                        for (Map.Entry<GmVertexTable, Int2ObjectMap<IntSet>> partialNeighborHoodEntry : allAdjacencyLists.entrySet()) {
                            GmVertexTable destinationTable = partialNeighborHoodEntry.getKey();
                            // The destination builder is looked up in the same map as sources, so
                            // one old table always maps to one builder whatever role it plays.
                            VertexTableBuilder destinationVertexTableBuilder = oldVertexTablesToBuilders.computeIfAbsent(destinationTable,
                                    vt -> graphBuilder.getNewVertexTableBuilder());

                            vertexTableBuildersToOldTables.put(destinationVertexTableBuilder, destinationTable);

                            // The lambda captures both builders, so the new edge table connects
                            // the new vertex tables that correspond to this source and destination
                            // pair.
                            EdgeTableBuilder edgeTableBuilder = oldVertexTablePairsToBuilders.computeIfAbsent(
                                    new Pair<>(sourceTable, destinationTable),
                                    p -> graphBuilder.getNewEdgeTableBuilder(sourceVertexTableBuilder,
                                            destinationVertexTableBuilder));

                            Int2ObjectMap<IntSet> adjacencyList = partialNeighborHoodEntry.getValue();
                            for (int v : adjacencyList.keySet()) {
                                // Keys are vertex indices in the old source table, and the end
                                // vertices n below are indices in the old destination table.
                                sourceVertexTableBuilder.addVertex(v);
                                IntSet vAdjList = adjacencyList.get(v);
                                for (int n: vAdjList) {
                                    // One edge per (start, end) pair; several matching paths
                                    // between the same pair collapse into one edge because end
                                    // vertices come from a set.
                                    edgeTableBuilder.addEdgeUsingKeys(v, n);
                                }
                            }
                        }
                    }
                }
            }
            Map<VertexTableBuilder, GmVertexTable> vertexTableBuildersToNewTables = new HashMap<>();
            Map<EdgeTableBuilder, GmEdgeTable> edgeTableBuildersToNewTables = new HashMap<>();
            // build fills each map from a builder to the table it produced.
            final GmGraph rgGraph = graphBuilder.build(vertexTableBuildersToNewTables, edgeTableBuildersToNewTables);

            // Converts builder -> new table into old table -> new table for the caller.
            for (Map.Entry<VertexTableBuilder, GmVertexTable> entry : vertexTableBuildersToNewTables.entrySet()) {
                VertexTableBuilder builder = entry.getKey();
                GmVertexTable oldTable = vertexTableBuildersToOldTables.get(builder);
                oldVertexTablesToNewVertexTables.put(oldTable, entry.getValue());
            }
            return rgGraph;
        }
    }


    /**
     * Expands start vertices in [fromVertex, toVertex) of table one path stage at a time, keeping
     * each start vertex as the key of its frontier. Example with vertex filters [a, b, c] and edge
     * filters [e0, e1]: vertex 5 passing a starts with {5}; stage 0 follows e0 edges to neighbors
     * passing b, say {7, 9}; stage 1 follows e1 edges from 7 and 9 to neighbors passing c, giving
     * 5 -> {12}. Only the last frontier is returned.
     */
    private Map<GmVertexTable, Int2ObjectMap<IntSet>> getNeighborsConnectedByPath(final GmVertexTable table, final int fromVertex, final int toVertex,
                                                                                  final boolean isReversed,
                                                                                  final FilterNode firstVertexFilter,
                                                                                  final EvaluationContextOverNodes evaluationContextOverVertices,
                                                                                  final List<Map<GmVertexTable, FilterNode>> vertexFiltersPerStagePerTable,
                                                                                  final List<Map<GmEdgeTable, FilterNode>> edgeFiltersPerStagePerTable) {
        Direction[] localDirection = rpqQuery.directions;
        FilterNode[] vertexFilters = rpqQuery.unpreparedVertexFilters;
        FilterNode[] edgeFilters = rpqQuery.unpreparedEdgeFilters;

        // When reversed, vertex filters, edge filters and directions are all walked from the last
        // position back to the first.
        int vertexIdx = isReversed ? vertexFilters.length - 1 : 0;

        // Both maps are keyed table -> start vertex -> frontier set; one start vertex's frontier
        // can be spread across several tables.
        Map<GmVertexTable, Int2ObjectMap<IntSet>> inNodesSetsPerTable = new HashMap<>();
        Map<GmVertexTable, Int2ObjectMap<IntSet>> outNodesSetsPerTable = new HashMap<>();

        // handle first filter
        for (int vertex = fromVertex; vertex < toVertex; vertex++) {// for each vertex of the segment
            // Vertices rejected here never enter the frontier, so they produce no entries at all.
            if (evaluateVertexFilter(evaluationContextOverVertices, firstVertexFilter, vertex)) {
                IntSet inNodesSet = new IntOpenHashSet();
                inNodesSet.add(vertex);
                Int2ObjectMap<IntSet> vertexToSet =  inNodesSetsPerTable.computeIfAbsent(table, t -> new Int2ObjectOpenHashMap<>());
                vertexToSet.put(vertex, inNodesSet);
            }
        }

        // After the first filter, vertexIdx points to the filter applied at the end of stage 0:
        // index 1 forward, length-2 reversed.
        int inc = isReversed ? -1 : 1;
        vertexIdx = vertexIdx + inc;

        int edgeIdx = isReversed ? edgeFilters.length - 1 : 0;
        for (int i = 0; i < edgeFilters.length; i++) {

            // Caches are looked up by stage position, so a filter prepared for a table at one
            // position is never used at another.
            Map<GmVertexTable, FilterNode> vertexFilterPerTable = vertexFiltersPerStagePerTable.get(vertexIdx);
            Map<GmEdgeTable, FilterNode> edgeFilterPerTable = edgeFiltersPerStagePerTable.get(edgeIdx);

            // Every table in the frontier writes into the same output map, so frontiers from
            // different tables that reach the same table are merged per start vertex.
            for (Map.Entry<GmVertexTable, Int2ObjectMap<IntSet>> inNodesSet : inNodesSetsPerTable.entrySet()) {
                GmVertexTable vertexTable = inNodesSet.getKey();
                Int2ObjectMap<IntSet> inNodes = inNodesSet.getValue();

                // Direction of the current edge stage, flipped by getDirection when walking
                // reversed.
                Direction direction = getDirection(localDirection[edgeIdx], isReversed);

                getNeighborConnectedByEdge(vertexTable, inNodes,
                        vertexFilterPerTable, vertexFilters[vertexIdx], edgeFilterPerTable, edgeFilters[edgeIdx], direction, outNodesSetsPerTable);
            }
            // swap
            inNodesSetsPerTable = outNodesSetsPerTable;
            // Empty result sets are never stored, so start vertices with no neighbors drop out;
            // once all frontiers are empty, later stages do nothing and an empty map is returned.
            outNodesSetsPerTable = new HashMap<>();
            vertexIdx = vertexIdx + inc;
            edgeIdx = edgeIdx + inc;
        }
        return inNodesSetsPerTable;
    }

    /**
     * Direction.BOTH passes both tests, so neighbors found over outgoing and incoming edges go
     * into the same output map.
     */
    private void getNeighborConnectedByEdge(final GmVertexTable vertexTable, final Int2ObjectMap<IntSet> inNodeSets, final Map<GmVertexTable, FilterNode> vertexFilterPerTable, final FilterNode unpreparedVertexFilter,
                                            final Map<GmEdgeTable, FilterNode> edgeFilterPerTable, final FilterNode unpreparedEdgeFilter, final Direction direction,
                                            final Map<GmVertexTable, Int2ObjectMap<IntSet>> outNodesSetsPerTable) {
        if (direction.isOutgoing()) {
            getNeighborsConnectedByEdgeForDirection(vertexTable, inNodeSets,
                    vertexFilterPerTable, unpreparedVertexFilter, edgeFilterPerTable, unpreparedEdgeFilter, outNodesSetsPerTable, Direction.OUTGOING);
        }
        if (direction.isIncoming()) {
            getNeighborsConnectedByEdgeForDirection(vertexTable, inNodeSets,
                    vertexFilterPerTable, unpreparedVertexFilter, edgeFilterPerTable, unpreparedEdgeFilter, outNodesSetsPerTable, Direction.INCOMING);
        }
    }

    /**
     * For each edge table that leaves vertexTable in traversalDirection, collects matching
     * neighbors in the table at its other end.
     */
    private void getNeighborsConnectedByEdgeForDirection(final GmVertexTable vertexTable, final Int2ObjectMap<IntSet> inNodeSets,
                                                         final Map<GmVertexTable, FilterNode> vertexFilterPerTable,
                                                         final FilterNode unpreparedVertexFilter,
                                                         final Map<GmEdgeTable, FilterNode> edgeFilterPerTable,
                                                         final FilterNode unpreparedEdgeFilter,
                                                         final Map<GmVertexTable, Int2ObjectMap<IntSet>> outNodesSetsPerTable,
                                                         final Direction traversalDirection) {
        for (GmEdgeTable edgeTable : vertexTable.getEdgeTablesWhereSourceForDirection(traversalDirection)) {
            GmVertexTable otherTable = edgeTable.getDestinationTableForDirection(traversalDirection);

            // Prepared filters are cached per stage and target table (edges per edge table) and
            // reused across all segments this worker handles.
            FilterNode vertexFilter = vertexFilterPerTable.computeIfAbsent(otherTable, vt ->
                {
                    PrepareContextOverNodes vertexPrepareContext = new PrepareContextOverNodes(subMatchCtx, otherTable);
                    return OperatorHelpers.prepareFilterNodeAsMatcher(vertexPrepareContext, unpreparedVertexFilter);
                });
            // Evaluation contexts are built per edge table on every call, each bound to the table
            // it reads from.
            EvaluationContextOverNodes evaluationContextOverNodes = new EvaluationContextOverNodes(subMatchCtx, otherTable);
            FilterNode edgeFilter = edgeFilterPerTable.computeIfAbsent(edgeTable, et ->
                {
                    PrepareContextOverEdges edgePrepareContext = new PrepareContextOverEdges(subMatchCtx, edgeTable);
                    return OperatorHelpers.prepareFilterNodeAsMatcher(edgePrepareContext, unpreparedEdgeFilter);
                });
            EvaluationContextOverEdges evaluationContextOverEdges = new EvaluationContextOverEdges(subMatchCtx, edgeTable);



            // batchVertex is the start vertex; the neighbors of all of its frontier vertices are
            // unioned into one set.
            inNodeSets.forEach((batchVertex, inNodes) -> {
                IntSet res = new IntOpenHashSet();
                for (int vertex : inNodes) {
                    addNeighborsConnectedByEdge(vertex, edgeTable, vertexFilter, edgeFilter, traversalDirection, evaluationContextOverNodes, evaluationContextOverEdges, res);
                }
                if (!res.isEmpty()) {
                    Int2ObjectMap<IntSet> outNodeSets = outNodesSetsPerTable.computeIfAbsent(otherTable, t -> new Int2ObjectOpenHashMap<IntSet>());
                    // Merges results when another edge table, another source table or the other
                    // direction has already reached otherTable for the same start vertex.
                    IntSet previousResults = outNodeSets.putIfAbsent(batchVertex, res);
                    if (previousResults != null) {
                        previousResults.addAll(res);
                    }
                }
            });

        }
    }


    /**
     * Scans the adjacency of vertex: begin[vertex] to begin[vertex+1] indexes the neighbor array
     * and edge ids. For example, begin[3]=10 and begin[4]=13 give neighbor slots 10, 11 and 12;
     * each neighbor whose vertex and edge filters both pass is added, and duplicates collapse in
     * res.
     */
    private void addNeighborsConnectedByEdge(int vertex,
                                             GmEdgeTable edgeTable, FilterNode vertexFilter,
                                             FilterNode edgeFilter, Direction direction,
                                             EvaluationContextOverNodes evaluationContextOverVertices,
                                             EvaluationContextOverEdges evaluationContextOverEdges,
                                             IntSet res) {
        GmGraph.EdgeIdGetter edgeIdGetter = edgeTable.getEdgeIdGetter(direction);
        IntArray vertexIdx = edgeTable.getNodeIdxForDirection(direction);
        LongArray begin = edgeTable.getBeginForDirection(direction);
        long nbrStart = begin.get(vertex);
        long nbrEnd = begin.get(vertex + 1);
        for(long idx = nbrStart; idx < nbrEnd; idx++) {
            int vertexId = vertexIdx.get(idx);
            long edgeId = edgeIdGetter.getEdgeId(idx);
            // The vertex filter runs first, so the edge filter is evaluated only for neighbors
            // that passed it.
            if (evaluateVertexFilter(evaluationContextOverVertices, vertexFilter, vertexId) &&
                    evaluateEdgeFilter(evaluationContextOverEdges, edgeFilter, edgeId)) {
                res.add(vertexId);
            }
        }
    }

    /**
     * Maps a query direction to a traversal direction: forward, OUTGOING and INCOMING stay as they
     * are; reversed, OUTGOING becomes INCOMING and INCOMING becomes OUTGOING.
     */
    private Direction getDirection(final Direction direction, final boolean isReversed) {
        // Undirected graphs are expected to carry only BOTH; this is checked only when assertions
        // are enabled.
        assert graph.isDirected() || direction == Direction.BOTH;
        if (direction == Direction.BOTH) {
            // On an undirected graph BOTH is reduced to a single OUTGOING scan instead of two.
            return graph.isDirected() ? Direction.BOTH : Direction.OUTGOING;
        }
        return (direction == Direction.OUTGOING) == isReversed ? Direction.INCOMING : Direction.OUTGOING;
    }


    /**
     * A null filter matches every vertex; the context is positioned on vertexId either way.
     */
    private boolean evaluateVertexFilter(EvaluationContextOverNodes filterEvalCtx, FilterNode filterNode, int vertexId) {
        EvaluationContext context = filterEvalCtx.set(vertexId);
        return filterNode == null || filterNode.matches(context);
    }

    /**
     * A null filter matches every edge; the context is positioned on edgeId either way.
     */
    private boolean evaluateEdgeFilter(EvaluationContextOverEdges filterEvalCtx, FilterNode filterNode, long edgeId) {
        EvaluationContext context = filterEvalCtx.set(edgeId);
        return filterNode == null || filterNode.matches(context);
    }



}
