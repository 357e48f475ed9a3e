package oracle.pgx.runtime.subgraphmatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.commonneighbor.CommonNeighborContext;
import oracle.pgx.runtime.commonneighbor.IndexedCommonNeighborIterator;
import oracle.pgx.runtime.commonneighbor.SegmentIndexStore;
import oracle.pgx.runtime.commonneighbor.SimpleCommonNeighborIterator;
import oracle.pgx.runtime.subgraphmatch.filter.AllDifferentCalls;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

/**
 * Operator implementing the exploration of a path (u1, e1, v, e2, u2) connecting vertices
 * u1 and u2 such that e1 and e2 both connect to a common neighbor v of u1 and u2.
 *
 */
public class CommonNeighborMatchOperator extends Operator {

    private final OperatorParams params;

    // parameters specific to the common neighbor match operator
    private final CopySolutionPosInfo copySolutionPosInfo;
    private final Map<Direction, Map<GmEdgeTable, EdgeMatcher>> edge1MatcherMaps;
    private final Map<Direction, Map<GmEdgeTable, EdgeMatcher>> edge2MatcherMaps;
    private final Map<GmVertexTable, Integer> nodeIdMap;
    private final String nodeLabel;
    private final int existingVertex1Pos;
    private final int existingVertex2Pos;
    private final Direction edge1Direction;
    private final Direction edge2Direction;
    private final boolean storeVertex;
    private final boolean storeEdge1;
    private final boolean storeEdge2;

    private final PatternMatchingSemantic patternMatchingSemantic;
    private final FilterNode unpreparedFilterNode;
    private final AllDifferentCalls allDifferentVertices;
    private final AllDifferentCalls allDifferentEdges;

    /**
     * Instantiates a CommonNeighborMatchOperator.
     *
     * @param params                 the parameters common to all operators
     * @param existingVertex1Pos     the position of the first vertex in the vertex table of the input solutions
     * @param existingVertex2Pos     the position of the second vertex in the vertex table of the input solutions
     * @param edge1MatcherMaps       matchers for the first edge, by direction and edge table
     * @param edge2MatcherMaps       matchers for the second edge, by direction and edge table
     * @param nodeIdMap              a map of vertex tables to the vertex id bound to {@code nodeLabel}
     * @param nodeLabel              if specified, label of a vertex to match
     * @param edge1Params            parameters specific to the first edge
     * @param edge2Params            parameters specific to the second edge
     * @param vertexParams           parameters specific to the target vertex
     */
    public CommonNeighborMatchOperator(final OperatorParams params,
                                       final int existingVertex1Pos,
                                       final int existingVertex2Pos,
                                       final Map<Direction, Map<GmEdgeTable, EdgeMatcher>> edge1MatcherMaps,
                                       final Map<Direction, Map<GmEdgeTable, EdgeMatcher>> edge2MatcherMaps,
                                       final Map<GmVertexTable, Integer> nodeIdMap,
                                       final String nodeLabel,
                                       final OperatorParams.EdgeParams edge1Params,
                                       final OperatorParams.EdgeParams edge2Params,
                                       final OperatorParams.VertexParams vertexParams)
    {
        super(params.subgraphMatchContext);
        this.params = params;
        this.copySolutionPosInfo = params.copySolutionPosInfo;
        // The operator only transforms solutions produced upstream, so a child is required.
        if (params.child == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("EMPTY_CHILD"));
        }

        this.existingVertex1Pos = existingVertex1Pos;
        this.existingVertex2Pos = existingVertex2Pos;
        this.edge1Direction = edge1Params.direction;
        this.edge2Direction = edge2Params.direction;
        this.storeVertex = vertexParams.storeVertex;
        this.storeEdge1 = edge1Params.storeEdge;
        this.storeEdge2 = edge2Params.storeEdge;
        this.edge1MatcherMaps = edge1MatcherMaps;
        this.edge2MatcherMaps = edge2MatcherMaps;
        this.nodeIdMap = nodeIdMap;
        this.nodeLabel = nodeLabel;
        this.patternMatchingSemantic = params.patternMatchingSemantic;
        this.unpreparedFilterNode = params.filterNode;
        this.allDifferentVertices = vertexParams.allDifferentVertices;
        // Only the first edge's all-different checks are kept; evaluateFilters passes both edges
        // to this single call.
        this.allDifferentEdges = edge1Params.allDifferentEdges;
    }

    @Override
    public void produce() {
        params.child.produce();
    }

    @Override
    public void consume(final PartialSolutions partialSolutions) {
        final GmGraph graph = subMatchCtx.getGraph();
        final Map<GmEdgeTable, SegmentIndexStore> neighborIndices = subMatchCtx.getSegmentIndexStores();

        // The output width is the copied columns plus one slot for each stored element, e.g. 2
        // copied vertices and 1 copied edge with storeVertex and both edges stored gives 3 vertex
        // and 3 edge columns.
        partialSolutions.prepareSolutions(copySolutionPosInfo.getNumVertices() + (storeVertex ? 1 : 0),
                copySolutionPosInfo.getNumEdges() + (storeEdge1 ? 1 : 0) + (storeEdge2 ? 1 : 0));

        // For a directed graph each query edge may allow one or both directions; every allowed
        // combination runs its own pass, so a BOTH/BOTH pattern runs four passes and a neighbor
        // reachable in several ways can yield several output rows.
        if (graph.isDirected()) {
            if (edge1Direction.isIncoming()) {
                if (edge2Direction.isIncoming()) {
                    consumeForDirectedEdge(Direction.INCOMING, Direction.INCOMING, partialSolutions, neighborIndices);
                }
                if (edge2Direction.isOutgoing()) {
                    consumeForDirectedEdge(Direction.INCOMING, Direction.OUTGOING, partialSolutions, neighborIndices);
                }
            }
            if (edge1Direction.isOutgoing()) {
                if (edge2Direction.isIncoming()) {
                    consumeForDirectedEdge(Direction.OUTGOING, Direction.INCOMING, partialSolutions, neighborIndices);
                }
                if (edge2Direction.isOutgoing()) {
                    consumeForDirectedEdge(Direction.OUTGOING, Direction.OUTGOING, partialSolutions, neighborIndices);
                }
            }
        } else if (graph.isUndirected()) {
            // In an undirected graph only BOTH-direction query edges are accepted, and a single
            // OUTGOING/OUTGOING pass is run, so each common neighbor is explored once rather than
            // once per direction combination.
            if ((edge1Direction != Direction.BOTH) || (edge2Direction != Direction.BOTH)) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("DIRECTED_QUERY_EDGE_ON_UNDIRECTED_GRAPH"));
            }
            consumeForDirectedEdge(Direction.OUTGOING, Direction.OUTGOING, partialSolutions, neighborIndices);
        } else if (graph.isMixed()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("QUERY_ON_MIXED_GRAPH_NOT_SUPPORTED"));
        }

        // All loops for every direction combination have been dispatched before this merge, so the
        // thread-local output sets are combined only once before the results are passed
        // downstream.
        OperatorHelpers.mergePartialSolution(partialSolutions);
        super.consume(partialSolutions);
    }

    private static final class CommonNeighborMatchThreadState {
        final SolutionSet localOutSolutionSet;
        final SolutionBlock localOutSolutionBlock;
        final EvaluationContextOverSolutionBlock evaluationCtx;

        CommonNeighborMatchThreadState(SolutionSet localOutSolutionSet,
                                       SolutionBlock localOutSolutionBlock,
                                       EvaluationContextOverSolutionBlock evaluationCtx) {
            this.localOutSolutionSet = localOutSolutionSet;
            this.localOutSolutionBlock = localOutSolutionBlock;
            this.evaluationCtx = evaluationCtx;
        }
    }

    private void consumeForDirectedEdge(Direction edge1Direction, Direction edge2Direction,
            PartialSolutions partialSolutions,
            Map<GmEdgeTable, SegmentIndexStore> neighborIndices) {
        Map<GmEdgeTable, EdgeMatcher> edge1MatcherMap = edge1MatcherMaps.get(edge1Direction);
        Map<GmEdgeTable, EdgeMatcher> edge2MatcherMap = edge2MatcherMaps.get(edge2Direction);

        SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();

        List<ThreadPool.ForEachLongWithState<?>> forEachLoops = new ArrayList<>();

        // collect all for each loops into a list
        for (SolutionBlock inSolutionBlock : inSolutionSet.getSolutionBlocks().values()) {

            List<GmVertexTable> vertexTables = inSolutionBlock.getVertexTables();
            List<GmEdgeTable> edgeTables = inSolutionBlock.getEdgeTables();
            List<GmVertexTable> copiedVertexTables = copySolutionPosInfo.getVertexTables(vertexTables);
            List<GmEdgeTable> copiedEdgeTables = copySolutionPosInfo.getEdgeTables(edgeTables);

            // find the edge tables to/from the two vertices of interest
            GmVertexTable vertexTable1 = vertexTables.get(existingVertex1Pos);
            // Both positions index the same block signature, so every solution in this block
            // shares these two vertex tables; the edge-table pairing below is therefore computed
            // once per block, not once per solution.
            GmVertexTable vertexTable2 = vertexTables.get(existingVertex2Pos);

            Set<GmEdgeTable> edgeTables1 = vertexTable1.getEdgeTablesWhereSourceForDirection(edge1Direction);
            Set<GmEdgeTable> edgeTables2 = vertexTable2.getEdgeTablesWhereSourceForDirection(edge2Direction);
            for (GmEdgeTable edgeTable1 : edgeTables1) {

                EdgeMatcher edge1Matcher = edge1MatcherMap.get(edgeTable1);
                if (neverMatches(edge1Matcher)) continue;

                GmVertexTable neighborTable1 = edgeTable1.getDestinationTableForDirection(edge1Direction);
                for (GmEdgeTable edgeTable2 : edgeTables2) {
                    addProcessingLoopIfCommonNeighborsCouldMatch(edge1Direction, edge2Direction, partialSolutions,
                            neighborIndices, edge2MatcherMap, forEachLoops, inSolutionBlock,
                            copiedVertexTables, copiedEdgeTables, edgeTable1, edge1Matcher,
                            neighborTable1, edgeTable2);
                }
            }
        }
        // Loops are collected across all blocks and table pairs and dispatched together, rather
        // than one at a time.
        dispatchAllForEachLongLoops(forEachLoops);
    }

    /**
     * Creates a new loop over the common neighbors of two vertices from which matches are to be extracted,
     * and adds it to the list of for each loops if edge tables are indeed connected to a common neighbor
     * of the correct label.
     *
     * @param edge1Direction the direction of the first edge from the first vertex
     * @param edge2Direction the direction of the second edge from the second vertex
     * @param partialSolutions the solutions to start matching from
     * @param neighborIndices the index of neighboring edges required to efficiently find common neighbors
     * @param edge2MatcherMap a map of edge tables to matchers for the second edge that we should use to select the correct edge tables
     * @param forEachLoops the list of for each loops that we are collecting
     * @param inSolutionBlock the current solution block, grouping solutions that we are matching from identically
     * @param copiedVertexTables the labels of copied vertices from the input solution tables
     * @param copiedEdgeTables the labels of copied edges from the input solution tables
     * @param edgeTable1 the label of the edge from the first vertex
     * @param edge1Matcher the matcher specified for the first edge from the first vertex
     * @param neighborTable1 the label of vertices reachable from the first vertex through edge table
     * @param edgeTable2 the label of the edge from the second vertex
     */
    private void addProcessingLoopIfCommonNeighborsCouldMatch(final Direction edge1Direction,
                                                              final Direction edge2Direction,
                                                              final PartialSolutions partialSolutions,
                                                              final Map<GmEdgeTable, SegmentIndexStore> neighborIndices,
                                                              final Map<GmEdgeTable, EdgeMatcher> edge2MatcherMap,
                                                              final List<ThreadPool.ForEachLongWithState<?>> forEachLoops,
                                                              final SolutionBlock inSolutionBlock,
                                                              final List<GmVertexTable> copiedVertexTables,
                                                              final List<GmEdgeTable> copiedEdgeTables,
                                                              final GmEdgeTable edgeTable1,
                                                              final EdgeMatcher edge1Matcher,
                                                              final GmVertexTable neighborTable1,
                                                              final GmEdgeTable edgeTable2) {
        EdgeMatcher edge2Matcher = edge2MatcherMap.get(edgeTable2);
        if (neverMatches(edge2Matcher)) return;

        GmVertexTable neighborTable2 = edgeTable2.getDestinationTableForDirection(edge2Direction);
        // Only pairs whose two edges reach the same vertex table can share a neighbor; a pair
        // leading to different tables is skipped without creating a loop.
        if (neighborTable1 != neighborTable2) return;

        final GmVertexTable neighborTable = neighborTable1;

        Integer nodeId = nodeIdMap.get(neighborTable);
        final CommonNeighborMatcher matcher =
                translateCommonNeighborMatcher(subMatchCtx, neighborTable, edge1Matcher,
                        edgeTable1, edge2Matcher, nodeId, nodeLabel);
        // Pairs whose combined matcher can never accept are dropped before any filter preparation
        // or loop allocation.
        if (neverMatches(matcher)) return;

        PrepareContextOverSolutionBlock prepareContext =
                new PrepareContextOverSolutionBlock(subMatchCtx,
                        inSolutionBlock, neighborTable1, edgeTable1,
                        edgeTable2);
        FilterNode filterNode =
                OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);

        // The filter is prepared against this block and table triple; if it reduces to a constant
        // false no loop is created.
        if (OperatorHelpers.neverMatches(filterNode)) return;

        final SegmentIndexStore neighborIndex1 = neighborIndices != null ? neighborIndices.get(edgeTable1) : null;
        final SegmentIndexStore neighborIndex2 = neighborIndices != null ? neighborIndices.get(edgeTable2) : null;

        // get the signature
        final List<GmEdgeTable> newBlockEdgeTables =
                OperatorHelpers.getExpandedEdgeTableSignatureList(copiedEdgeTables, edgeTable1, storeEdge1, edgeTable2,
                        storeEdge2);
        final List<GmVertexTable> newBlockVertexTables =
                OperatorHelpers.getExpandedVertexTableSignatureList(copiedVertexTables, neighborTable, storeVertex);

        final SolutionBlockSignature newSignature =
                new SolutionBlockSignature(newBlockVertexTables, newBlockEdgeTables);

        int vertexTableId = subMatchCtx.getVertexTableIndex(neighborTable);
        int edgeTableId1 = subMatchCtx.getEdgeTableIndex(edgeTable1);
        int edgeTableId2 = subMatchCtx.getEdgeTableIndex(edgeTable2);
        // now create the new loop over the common neighbors matching the criteria
        forEachLoops.add(
                getCommonNeighborMatchForEachLoop(edge1Direction, edge2Direction, partialSolutions,
                        inSolutionBlock, edgeTable1, edgeTable2, neighborTable, matcher, filterNode,
                        neighborIndex1, neighborIndex2, newSignature, vertexTableId, edgeTableId1, edgeTableId2));
    }

    /**
     * Constructs a new for each loop that processes the common neighbors of two vertices from which matches are to be extracted, and return
     * its output through partial solution.
     *
     * @param edge1Direction the direction of the first edge from the first vertex
     * @param edge2Direction the direction of the second edge from the second vertex
     * @param partialSolutions the solutions to start matching from
     * @param inSolutionBlock the current solution block, grouping solutions that we are matching from identically
     * @param edgeTable1 the label of the edge from the first vertex
     * @param edgeTable2 the label of the edge from the second vertex
     * @param neighborTable the label of vertices reachable from the first vertex through edge table
     * @param matcher the matcher on the neighbor to match
     * @param filterNode the filter node on the neighbor to match
     * @param neighborIndex1 the index of neighbors through the first edge table, used to efficiently find common neighbors
     * @param neighborIndex2 the index of neighbors through the second edge table, used to efficiently find common neighbors
     * @param newSignature solution block signature to use
     * @param vertexTableId vertex table id to use for filter evaluation
     * @param edgeTableId1 edge table id to use for first edge for filter evaluation
     * @param edgeTableId2 edge table id to use for second edge for filter evaluation
     * @return the generated loop that will return results to partial solutions
     */
    private ThreadPool.ForEachLongWithState<?> getCommonNeighborMatchForEachLoop(final Direction edge1Direction,
                                                                      final Direction edge2Direction,
                                                                      final PartialSolutions partialSolutions,
                                                                      final SolutionBlock inSolutionBlock,
                                                                      final GmEdgeTable edgeTable1,
                                                                      final GmEdgeTable edgeTable2,
                                                                      final GmVertexTable neighborTable,
                                                                      final CommonNeighborMatcher matcher,
                                                                      final FilterNode filterNode,
                                                                      final SegmentIndexStore neighborIndex1,
                                                                      final SegmentIndexStore neighborIndex2,
                                                                      final SolutionBlockSignature newSignature,
                                                                      final int vertexTableId,
                                                                      final int edgeTableId1,
                                                                      final int edgeTableId2) {
        return new ForEachLongWithStateForSubgraphMatch<CommonNeighborMatchThreadState>(inSolutionBlock
                .getSolutionCount(), subMatchCtx) {

            @Override
            public CommonNeighborMatchThreadState threadInitInternal() {
                // Each thread writes to its own output set and block, so doSegmentInternal needs
                // no synchronization; the sets are combined later by mergePartialSolution.
                final SolutionSet threadLocalSolutionSet = partialSolutions.allocateOutSolutionsSet();
                final SolutionBlock threadLocalSolutionBlock = threadLocalSolutionSet.getOrCreateSolutionBlock(newSignature);
                // The filter evaluation context is per thread because evaluateFilters changes its
                // solution, node and edge ids on every candidate.
                final EvaluationContextOverSolutionBlock threadLocalFilterEvalCtx =
                        EvaluationContextOverSolutionBlock.get(subMatchCtx, inSolutionBlock,
                                unpreparedFilterNode, vertexTableId, edgeTableId1, edgeTableId2);

                return new CommonNeighborMatchThreadState(threadLocalSolutionSet,
                        threadLocalSolutionBlock,
                        threadLocalFilterEvalCtx);
            }

            @Override
            public void doSegmentInternal(final long start, final long end,
                                          final CommonNeighborMatchThreadState threadState) {
                SolutionBlock outSolutionBlock = threadState.localOutSolutionBlock;
                EvaluationContextOverSolutionBlock filterEvalCtx = threadState.evaluationCtx;

                // Each index i is one input solution; for it, every common neighbor found is
                // reported through nextFull on a fresh context bound to i, and each accepted
                // neighbor appends one output row.
                for (long i = start; i < end; i++) {
                    // the two vertices whose common neighbors are searched
                    final int node1 = inSolutionBlock.getNodeSolution(i, existingVertex1Pos);
                    final int node2 = inSolutionBlock.getNodeSolution(i, existingVertex2Pos);

                    SubgraphMatchCommonNeighborContext cnCtx =
                            new SubgraphMatchCommonNeighborContext(subMatchCtx, inSolutionBlock, outSolutionBlock,
                                    neighborTable, edgeTable1, edgeTable2,
                                    i, edge1Direction, edge2Direction, patternMatchingSemantic, matcher, filterNode,
                                    filterEvalCtx);

                    // The indexed iterator is used only when both edge tables have a segment
                    // index; if either is missing, including when the whole index map is null, the
                    // simple iterator is used for this pair.
                    if ((neighborIndex1 != null) && (neighborIndex2 != null)) {
                        IndexedCommonNeighborIterator cnIterator =
                                new IndexedCommonNeighborIterator(
                                        edgeTable1,
                                        edgeTable2,
                                        neighborIndex1,
                                        neighborIndex2,
                                        cnCtx,
                                        edge1Direction,
                                        edge2Direction,
                                        subMatchCtx.getRuntimeConfig());
                        cnIterator.setSourceAndDestination(node1, node2);
                        cnIterator.startSearch();
                    } else {
                        SimpleCommonNeighborIterator cnIterator =
                                new SimpleCommonNeighborIterator(
                                        edgeTable1,
                                        edgeTable2,
                                        cnCtx,
                                        edge1Direction,
                                        edge2Direction,
                                        subMatchCtx.getRuntimeConfig());
                        cnIterator.setSourceAndDestination(node1, node2);
                        cnIterator.startSearch();
                    }
                }
            }

            @Override
            public void threadEndInternal(CommonNeighborMatchThreadState threadState) {
                SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
                SolutionSet localOutSolutionSet = threadState.localOutSolutionSet;
                // A thread whose segments produced no match would otherwise leave an empty block
                // with this signature in its output set.
                localOutSolutionSet.removeBlockIfEmpty(localOutSolutionBlock);
            }
        };
    }

    private boolean neverMatches(EdgeMatcher matcher) {
        // Only an AlwaysFalseMatcher counts as never matching; any other matcher, including null,
        // may still match.
        if (matcher instanceof MatcherFactory.AlwaysFalseMatcher) return true;
        return false;
    }

    private boolean neverMatches(CommonNeighborMatcher matcher) {
        if (matcher instanceof MatcherFactory.AlwaysFalseMatcher) return true;
        return false;
    }

    /**
     * Receives common neighbors of two nodes and adds the matching solutions to the output block.
     */
    private final class SubgraphMatchCommonNeighborContext implements CommonNeighborContext {
        private final GmVertexTable table;
        private final GmEdgeTable edgeTable1;
        private final GmEdgeTable edgeTable2;
        private final SolutionBlock inSolutionBlock;
        private final long solutionPos;
        private final SolutionBlock outSolutionBlock;
        private final CommonNeighborMatcher matcher;
        private final FilterNode filterNode;
        private final EvaluationContextOverSolutionBlock evaluationContextOverSolutionSet;
        final private PatternMatchingSemantic patternMatchingSemantic;
        private final GmGraph.EdgeIdGetter edgeIdGetter1;
        private final GmGraph.EdgeIdGetter edgeIdGetter2;

        public SubgraphMatchCommonNeighborContext(final SubgraphMatchContext ctx,
                final SolutionBlock inSolutionBlock,
                final SolutionBlock outSolutionBlock,
                final GmVertexTable table,
                final GmEdgeTable edgeTable1,
                final GmEdgeTable edgeTable2,
                final long solutionPos,
                final Direction direction1,
                final Direction direction2,
                final PatternMatchingSemantic patternMatchingSemantic,
                final CommonNeighborMatcher matcher,
                final FilterNode filterNode,
                final EvaluationContextOverSolutionBlock evaluationContextOverSolutionSet) {
            this.table = table;
            this.edgeTable1 = edgeTable1;
            this.edgeTable2 = edgeTable2;
            this.inSolutionBlock = inSolutionBlock;
            this.solutionPos = solutionPos;
            this.outSolutionBlock = outSolutionBlock;
            this.matcher = matcher;
            this.filterNode = filterNode;
            this.evaluationContextOverSolutionSet = evaluationContextOverSolutionSet;
            this.edgeIdGetter1 = edgeTable1.getEdgeIdGetter(direction1);
            this.edgeIdGetter2 = edgeTable2.getEdgeIdGetter(direction2);
            this.patternMatchingSemantic = patternMatchingSemantic;
        }

        /**
         * Only nextFull produces output; plain positions carry no edge ids, so they are ignored
         * here.
         */
        @Override
        public void next(final int pos) {
        }

        @Override
        public void nextFull(final int n, final long edgeIdx1, final long edgeIdx2) {
            // The iterator reports edge positions in the traversal direction; these getters turn
            // them into the edge ids that are stored and filtered.
            long forwardEdge1 = edgeIdGetter1.getEdgeId(edgeIdx1);
            long forwardEdge2 = edgeIdGetter2.getEdgeId(edgeIdx2);

            if (evaluateFilters(inSolutionBlock, table, n, edgeTable1, forwardEdge1, edgeTable2, forwardEdge2) &&
                checkInjectiveConstraint(inSolutionBlock, edgeTable1, forwardEdge1, edgeTable2, forwardEdge2, table, n)) {
                    // The copied columns of the input solution are appended first; the new vertex
                    // and edges follow in the order vertex, edge1, edge2, which must match the
                    // signature built from getExpandedVertexTableSignatureList and
                    // getExpandedEdgeTableSignatureList.
                    inSolutionBlock.addSolution(outSolutionBlock, solutionPos, copySolutionPosInfo);

                if (storeVertex) {
                    outSolutionBlock.addNode(n);
                }
                if (storeEdge1) {
                    outSolutionBlock.addEdge(forwardEdge1);
                }
                if (storeEdge2) {
                    outSolutionBlock.addEdge(forwardEdge2);
                }
            }
        }

        private boolean checkInjectiveConstraint(final SolutionBlock inSolutionSet,
                final GmEdgeTable edgeTable1,
                final long edge1,
                final GmEdgeTable edgeTable2,
                final long edge2,
                final GmVertexTable table,
                final int vertexId) {
            // Under homomorphism every candidate passes. Under isomorphism the two pattern edges
            // must not bind to the same graph edge (same table and same id), and the neighbor must
            // not already be bound in this input solution. Any other semantic value makes this
            // return false, so nothing is emitted.
            return patternMatchingSemantic == PatternMatchingSemantic.HOMOMORPHISM ||
                    (patternMatchingSemantic == PatternMatchingSemantic.ISOMORPHISM &&
                    (edgeTable1 != edgeTable2 || edge1 != edge2) && !inSolutionSet.isNodeInSolution(solutionPos, table, vertexId));
        }

        private boolean evaluateFilters(SolutionBlock inSolutionSet,
                                        GmVertexTable table,
                                        int vertexId,
                                        GmEdgeTable edgeTable1,
                                        long edgeId1,
                                        GmEdgeTable edgeTable2,
                                        long edgeId2) {
            // Checks run cheapest first and stop at the first failure: matcher, then the prepared
            // filter, then the all-different checks on vertices and edges.
            if ((matcher != null) && (!matcher.match(vertexId, edgeId1, edgeId2))) {
                return false;
            }

            if (filterNode != null) {
                // The shared per-thread context is rebound to this solution and candidate before
                // every evaluation, so it must not be read after another candidate is set.
                evaluationContextOverSolutionSet.setSolution(solutionPos).setNodeId(vertexId);
                evaluationContextOverSolutionSet.setEdgeIds(edgeId1, edgeId2);
                if (!filterNode.matches(evaluationContextOverSolutionSet)) {
                    return false;
                }
            }
            if (allDifferentVertices != null) {
                if (!allDifferentVertices.evaluate(inSolutionSet, solutionPos, table, vertexId)) {
                    return false;
                }
            }
            if (allDifferentEdges != null) {
                return allDifferentEdges.evaluate(inSolutionSet, solutionPos, edgeTable1, edgeId1, edgeTable2, edgeId2);
            }
            return true;
        }
    }

    /**
     * Translates the set of criteria specified by the user on the vertices and edges matched to a CommonNeighborMatcher.
     *
     * @param subgraphMatchContext matching context
     * @param neighborTable the vertex table of the common neighbor to match
     * @param edgeMatcher1 the matcher to use on the first edge
     * @param edgeTable1 the edge table of the first edge
     * @param edgeMatcher2 the matcher to use on the second edge
     * @param nodeId the id of the node to use in the matching if specified
     * @param nodeLabel the label of the node to use in the matching if specified
     * @return a matcher object providing a true/false match method for a common neighbor node
     */
    private static CommonNeighborMatcher translateCommonNeighborMatcher(final SubgraphMatchContext subgraphMatchContext,
                                                                        final GmVertexTable neighborTable,
                                                                        final EdgeMatcher edgeMatcher1,
                                                                        final GmEdgeTable edgeTable1,
                                                                        final EdgeMatcher edgeMatcher2,
                                                                        final Integer nodeId,
                                                                        final String nodeLabel) {
        // The matcher chosen depends on which of the id and label is given: both, id only, label
        // only, or neither; in the last case the label passed is null.
        if (nodeId != null && nodeLabel != null) {
            return MatcherFactory.getCommonNeighborMatcher(subgraphMatchContext, nodeLabel, nodeId, neighborTable,
                    edgeMatcher1, edgeMatcher2);
        } else if (nodeId != null) {
            return MatcherFactory.getCommonNeighborMatcher(nodeId, edgeMatcher1, edgeMatcher2);
        } else if (nodeLabel != null) {
            return MatcherFactory.getCommonNeighborMatcher(subgraphMatchContext, nodeLabel, neighborTable, edgeMatcher1, edgeTable1,
                    edgeMatcher2);
        } else {
            return MatcherFactory.getCommonNeighborMatcher(subgraphMatchContext, null, neighborTable, edgeMatcher1, edgeTable1,
                    edgeMatcher2);
        }
    }
}
