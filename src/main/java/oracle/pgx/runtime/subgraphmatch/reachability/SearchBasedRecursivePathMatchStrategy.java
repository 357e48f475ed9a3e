package oracle.pgx.runtime.subgraphmatch.reachability;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.ForEachLongWithStateForSubgraphMatch;
import oracle.pgx.runtime.subgraphmatch.NodeMatcher;
import oracle.pgx.runtime.subgraphmatch.OperatorHelpers;
import oracle.pgx.runtime.subgraphmatch.OperatorParams;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.SubgraphMatchFilterPrepareContext;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 *
 * This is a naive search-based implementation of the recursive path match operator. It traverses graph using breadth-first search
 * from given source vertex, matches each newly encountered vertex whenever it is encountered in the search, and so, builds
 * all (src, dst) vertex pairs.
 * <p>
 * The overall algorithm is as follows:
 * <pre>
 * {@code
 *   state := srcVertexSet
 *   for every hop in given hop range:
 *      delta := []
 *      for every state in state:
 *          curNeighbors := matched(neighbors(state))     // match the next neighbors by the following sub-pattern
 *          add curNeighbors to delta
 *      state := delta
 *      if state is not empty
 *        Add (source, state) to the output solutions
 * }
 * </pre>
 *
 */
public class SearchBasedRecursivePathMatchStrategy extends RecursivePathMatchStrategy {

  /** Number of checking vertices each task processes */
  private static final int BATCH_SIZE = 64;
  /** Whether or not we need to store edge into the solution table */
  private final boolean storeEdge;
  /** Graph instance */
  private final GmGraph graph;
  /** Recursive query pattern */
  private final RpqQuery rpqQuery;
  /** Reverse the given pattern by swapping all edges (swapping source & destination and direction) */
  private final boolean isReversed;

  /**
   * Construct {@link SearchBasedRecursivePathMatchStrategy}
   *
   * @param operatorParam operator parameters
   * @param existingVertexPos position of existing source vertex
   * @param vertexParam {@link OperatorParams.VertexParams} parameter
   * @param dstVertexSlot destination vertex position in solution set
   * @param storeEdge whether we need to also add edges into the solution set
   * @param directions edge directions including destination -> source ones
   * @param isReversed reverse the given path
   * @param vertexLabelMatcherMap pre-computed vertex label matcher
   * @param vertexKeyMatcherMap pre-computed vertex key matcher
   * @param vertexFilters vertex filters including destination -> source ones
   * @param edgeFilters edge filters including destination -> source ones
   * @param minHops minimum hops
   * @param maxHops maximum hops
   */
  public SearchBasedRecursivePathMatchStrategy(OperatorParams operatorParam,
                                               int existingVertexPos,
                                               OperatorParams.VertexParams vertexParam,
                                               Integer dstVertexSlot,
                                               boolean storeEdge,
                                               Direction[] directions,
                                               boolean isReversed,
                                               Map<GmVertexTable, NodeMatcher> vertexLabelMatcherMap,
                                               Map<GmVertexTable, NodeMatcher> vertexKeyMatcherMap,
                                               FilterNode[] vertexFilters,
                                               FilterNode[] edgeFilters,
                                               long minHops,
                                               long maxHops) {
    super(operatorParam, existingVertexPos, vertexParam, dstVertexSlot, vertexLabelMatcherMap, vertexKeyMatcherMap, minHops, maxHops);
    if (operatorParam.child == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("EMPTY_CHILD"));
    }
    this.storeEdge = storeEdge;

    this.graph = subMatchCtx.getGraph();
    // Reversal is only meaningful on a directed graph; on an undirected graph the pattern is
    // always walked forward, which getDirection relies on when it maps BOTH to OUTGOING.
    this.isReversed = graph.isDirected() ? isReversed : false;
    this.rpqQuery = new RpqQuery(vertexFilters, edgeFilters, directions);
  }

  /**
   * Thread-local states
   */
  private static final class RecursivePathMatchThreadState {
    // out solution set
    final SolutionSet localOutSolutionSet;
    // thread-local filter evaluation context
    final EvaluationContextOverSolutionBlock evaluationCtx;
    // superNodes lookup
    LongArray superNodesArray;
    RecursivePathMatchThreadState(SolutionSet localOutSolutionSet,
                                  EvaluationContextOverSolutionBlock evaluationCtx) {
      this.localOutSolutionSet = localOutSolutionSet;
      this.evaluationCtx = evaluationCtx;
    }
  }

    /**
     * Search path match based on delta back and forth
     *
     * @param partialSolutions partial solutions
     * @return the same partial solutions updated by the matching output
     */
    public PartialSolutions consume(PartialSolutions partialSolutions) {
      // One extra vertex slot is reserved when the reached vertex is stored, and one extra edge
      // slot when storeEdge is set; preparation must precede allocating the output set.
      final int nodeSolutionSize = copySolutionPosInfo.getNumVertices() + (storeVertex ? 1 : 0);
      final int edgeSolutionSize = copySolutionPosInfo.getNumEdges() + (storeEdge ? 1 : 0);
      partialSolutions.prepareSolutions(nodeSolutionSize, edgeSolutionSize);
      final SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
      final SolutionSet outSolutionSet = partialSolutions.allocateOutSolutionsSet();
      final List<ThreadPool.ForEachLongWithState<?>> forEachLoops = new ArrayList<>();
      for (SolutionBlock inSolutionBlock : inSolutionSet.getSolutionBlocks().values()) {
        long numberOfCheckingVertices = inSolutionBlock.getSolutionCount();
        // Ceiling division over the block's solutions. Example: 130 solutions with BATCH_SIZE 64
        // give 2 full tasks plus 1 for the remaining 2, so 3 tasks; 128 give exactly 2. An empty
        // block gives 0 tasks.
        final long totalNumberOfTask = numberOfCheckingVertices / BATCH_SIZE + (numberOfCheckingVertices % BATCH_SIZE == 0 ? 0 : 1);
        final long taskPerThread = 1;
        forEachLoops.add(getSearchForEachLoop(partialSolutions, inSolutionBlock,
                numberOfCheckingVertices, totalNumberOfTask, taskPerThread));
      }
      // All blocks are dispatched together after every loop is built, so the blocks are searched
      // in parallel rather than one by one.
      dispatchAllForEachLongLoops(forEachLoops);
      // Empty blocks are dropped before merging so the merged output holds only blocks with
      // solutions.
      outSolutionSet.removeEmptyBlocks();
      partialSolutions.mergeSolutions();
      return partialSolutions;
    }

  /**
   * Create loops to search on existing solution blocks in parallel
   *
   * @param partialSolutions partial solutions
   * @param inSolutionBlock input solution block
   * @param numberOfCheckingVertices number of checking vertices
   * @param totalNumberOfTask total number of tasks to be processed
   * @param taskPerThread number of tasks each thread would process
   * @return resulting loops to be ran
   */
  private ThreadPool.ForEachLongWithState<?> getSearchForEachLoop(PartialSolutions partialSolutions, SolutionBlock inSolutionBlock, long numberOfCheckingVertices, long totalNumberOfTask, long taskPerThread) {
    return new ForEachLongWithStateForSubgraphMatch<RecursivePathMatchThreadState>(totalNumberOfTask, subMatchCtx,
            taskPerThread) {
      @Override
      public RecursivePathMatchThreadState threadInitInternal() {
        // Each worker gets its own output set and filter context, so threads never write the same
        // solution block.
        SolutionSet threadLocalSolutionSet = partialSolutions.allocateOutSolutionsSet();
        EvaluationContextOverSolutionBlock threadLocalFilterEvalCtx = // we can optimize the filter expression prepare too
                EvaluationContextOverSolutionBlock.get(subMatchCtx, inSolutionBlock, unpreparedFilterNode);
        return new RecursivePathMatchThreadState(threadLocalSolutionSet, threadLocalFilterEvalCtx);
      }

      @Override
      public void doSegmentInternal(long taskBegin, long taskEnd, RecursivePathMatchThreadState threadState) throws InterruptedException {
        long vertexBegin = taskBegin * BATCH_SIZE;
        // The last task may be partial, so the end is clamped to the solution count. Example: task
        // 2 of 130 solutions covers rows 128 to 130, not 128 to 192.
        long vertexEnd = Math.min(taskEnd * BATCH_SIZE, numberOfCheckingVertices);
        SolutionSet localOutSolutionSet = threadState.localOutSolutionSet;
        // do search
        searchBasedSolution(vertexBegin, vertexEnd, localOutSolutionSet, inSolutionBlock, threadState.evaluationCtx);
        // done search
        localOutSolutionSet.removeEmptyBlocks();
      }

      @Override
      public void threadEndInternal(RecursivePathMatchThreadState threadState) {
        // superNodesArray is released only if a task allocated it; it stays null otherwise.
        if (threadState.superNodesArray != null) {
          threadState.superNodesArray.close();
        }
      }
    };
  }

  private void searchBasedSolution(long from,
                                   long to,
                                   SolutionSet localOutSolutionsSet,
                                   SolutionBlock inSolutionBlock,
                                   EvaluationContextOverSolutionBlock filterEvalCtx) {
    List<GmVertexTable> copiedVertexTables = copySolutionPosInfo.getVertexTables(inSolutionBlock.getVertexTables());
    List<GmEdgeTable> copiedEdgeTables = copySolutionPosInfo.getEdgeTables(inSolutionBlock.getEdgeTables());
    GmVertexTable table = inSolutionBlock.getVertexTables().get(existingVertexPos);
    // common for all sources
    Map<GmVertexTable, BitSet> visited = new HashMap<>();
    for (long i = from; i < to; i++) { // for each input
      int vertex = inSolutionBlock.getNodeSolution(i, existingVertexPos); // get the source vertex
      // Visited marks must not leak between sources: each source row has its own reachable set.
      clearBitSets(visited);

      // track current 'state'
      Map<GmVertexTable, IntSet> deltas = new HashMap<>();
      IntSet initialDelta = new IntOpenHashSet();
      initialDelta.add(vertex);
      // The walk starts from the existing vertex in its own table; no hops have been taken yet.
      deltas.put(table, initialDelta);
      // new state will be build here
      Map<GmVertexTable, IntSet> newDeltas = new HashMap<>();

      long hopCount = 0;

      // min hops
      while (hopCount < minHops) {
        hopCount++;

        for (Entry<GmVertexTable, IntSet> delta : deltas.entrySet()) {
          GmVertexTable sourceTable = delta.getKey();
          final EvaluationContextOverNodes evaluationContextOverVertices = new EvaluationContextOverNodes(subMatchCtx, sourceTable);
          IntSet deltaNodes = delta.getValue();
          for (int source : deltaNodes) {
            Map<GmVertexTable, IntSet> neighbors = getNeighborsConnectedByPath(sourceTable, source, isReversed, evaluationContextOverVertices);
            // Skipping a source that fails the pattern's first vertex filter drops only that
            // source, not the rest of the frontier.
            if (neighbors == null) continue;// the vertex could not pass vertex filter associated
            for (Entry<GmVertexTable, IntSet> neighborMatches : neighbors.entrySet()) {
              GmVertexTable neighborTable = neighborMatches.getKey();
              IntSet matchedNeighbors = neighborMatches.getValue();
              IntSet newNeighborsDeltaNodeSet = newDeltas.computeIfAbsent(neighborTable, t -> new IntOpenHashSet());
              newNeighborsDeltaNodeSet.addAll(matchedNeighbors);
            }
          }
        }
        // sweep the empty sets
        newDeltas.entrySet().removeIf(e -> e.getValue().isEmpty());

        // swap old <-> new delta
        Map<GmVertexTable, IntSet> oldDeltas = deltas;
        deltas = newDeltas;
        // The maps are swapped rather than reallocated; the previous frontier's sets are cleared
        // below and refilled on the next hop.
        newDeltas = oldDeltas;
        // reuse the old sets for the next hop
        for (IntSet newNodeSet : newDeltas.values()) {
          newNodeSet.clear();
        }
      }

      // match vertices either we have satisfied min hops, or not
      // need to flush delta upon iteration
      for (Entry<GmVertexTable, IntSet> delta : deltas.entrySet()) {
        GmVertexTable matchTable = delta.getKey();
        NodeMatcher vertexKeyMatcher = vertexKeyMatcherMap.get(matchTable);
        NodeMatcher vertexLabelMatcher = vertexLabelMatcherMap.get(matchTable);
        final SubgraphMatchFilterPrepareContext prepareContext = new PrepareContextOverSolutionBlock(subMatchCtx,
                inSolutionBlock, matchTable);
        final FilterNode filterNode = OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);

        // we satisfied min match hops, and checking whether current vertex is part of solution
        IntSet deltaNodes = delta.getValue();
        SolutionBlock outSolutionBlock = getExpandedSolutionBlock(localOutSolutionsSet, copiedVertexTables,
                copiedEdgeTables, matchTable); // get the thread specific cached output solution block over new table
        // The bitset is sized by the table's vertex count, so dst must be a vertex id of
        // matchTable.
        BitSet thoseVisited = visited.computeIfAbsent(matchTable, t -> new BitSet(t.numVertices()));
        for (int dst : deltaNodes) {
          // Marking these vertices as visited before the max-hop loop keeps them from being
          // emitted again at a greater hop count.
          thoseVisited.set(dst); // mark the node as visited
          checkExternalCandidateSolution(outSolutionBlock, inSolutionBlock, vertexKeyMatcher, vertexLabelMatcher, filterNode,
                  filterEvalCtx, i, matchTable, dst, null, null, false);
        }
      }

      // match vertices based on max hops
      while (deltas.size() > 0 && hopCount < maxHops) {
        hopCount++;

        for (Entry<GmVertexTable, IntSet> delta : deltas.entrySet()) {
          GmVertexTable sourceTable = delta.getKey();
          final EvaluationContextOverNodes evaluationContextOverVertices = new EvaluationContextOverNodes(subMatchCtx, sourceTable);
          IntSet deltaNodes = delta.getValue();
          for (int source : deltaNodes) {
            Map<GmVertexTable, IntSet> neighbors = getNeighborsConnectedByPath(sourceTable, source, isReversed, evaluationContextOverVertices);
            if (neighbors == null) continue;// the vertex could not pass vertex filter associated
            for (Entry<GmVertexTable, IntSet> neighborMatches : neighbors.entrySet()) {
              GmVertexTable matchedTable = neighborMatches.getKey();
              NodeMatcher vertexKeyMatcher = vertexKeyMatcherMap.get(matchedTable);
              NodeMatcher vertexLabelMatcher = vertexLabelMatcherMap.get(matchedTable);
              final SubgraphMatchFilterPrepareContext prepareContext = new PrepareContextOverSolutionBlock(subMatchCtx,
                      inSolutionBlock, matchedTable);
              final FilterNode filterNode = OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);

              IntSet matchedVertices = neighborMatches.getValue();
              SolutionBlock outSolutionBlock = getExpandedSolutionBlock(localOutSolutionsSet, copiedVertexTables,
                      copiedEdgeTables, matchedTable); // get the thread specific cached output solution block over new table
              BitSet visitedMatchedVertices = visited.computeIfAbsent(matchedTable, t -> new BitSet(t.numVertices()));

              IntSet newNeighborsDeltaNodeSet = newDeltas.computeIfAbsent(matchedTable, t -> new IntOpenHashSet()); // add into this state
              for (int sink : matchedVertices) {
                // Already visited vertices are neither emitted nor expanded again, which also
                // bounds the walk on cyclic graphs.
                if (visitedMatchedVertices.get(sink)) continue;
                visitedMatchedVertices.set(sink); // mark as visited

                // Only newly reached vertices form the next frontier, so each vertex is expanded
                // at most once after minHops.
                newNeighborsDeltaNodeSet.add(sink); // new 'delta' for next iterations
                checkExternalCandidateSolution(outSolutionBlock, inSolutionBlock, vertexKeyMatcher, vertexLabelMatcher,
                        filterNode, filterEvalCtx, i, matchedTable, sink, null, null, false);
              }
            }
          }
        }

        // sweep the empty sets
        newDeltas.entrySet().removeIf(e -> e.getValue().isEmpty());

        // swap old <-> new delta
        Map<GmVertexTable, IntSet> oldDeltas = deltas;
        deltas = newDeltas;
        newDeltas = oldDeltas;
        // reuse the old sets for the next hop
        for (IntSet newNodeSet : newDeltas.values()) {
          newNodeSet.clear();
        }
      }
    }
  }

  private void clearBitSets(Map<GmVertexTable, BitSet> bitsets) {
    for (BitSet bitset : bitsets.values()) {
      bitset.clear();
    }
  }

  /**
   * Gets neighbors connected by path to the input node
   *
   * @param table input node vertex table
   * @param vertex input node vertex id
   * @param isReversed whether we are using inverse pattern
   * @param evaluationContextOverVertices filter evaluation context
   * @return set of matched neighbors
   */
  private Map<GmVertexTable, IntSet> getNeighborsConnectedByPath(GmVertexTable table,
                                                                 int vertex,
                                                                 boolean isReversed,
                                                                 EvaluationContextOverNodes evaluationContextOverVertices) {
    Direction[] localDirection = rpqQuery.directions;
    FilterNode[] vertexFilters = rpqQuery.unpreparedVertexFilters;
    FilterNode[] edgeFilters = rpqQuery.unpreparedEdgeFilters;
    // A reversed walk starts from the last vertex filter and the last edge filter and steps
    // backwards, so the filter arrays must hold one more vertex filter than edge filters;
    // vertexIdx then reaches index edgeFilters.length (forward) or 0 (reversed) after the final
    // edge.
    int vertexIdx = isReversed ? vertexFilters.length - 1 : 0;
    // check the source node satisfies filter expression
    final PrepareContextOverNodes vertexPrepareContext = new PrepareContextOverNodes(subMatchCtx, table);
    final FilterNode vertexFilter = OperatorHelpers.prepareFilterNodeAsMatcher(vertexPrepareContext, vertexFilters[vertexIdx]);
    // A source that fails the first vertex filter of the sub-pattern yields null rather than an
    // empty map, and callers skip it without adding any neighbors.
    if (!evaluateVertexFilter(evaluationContextOverVertices, vertexFilter, vertex)){
      return null;
    }

    Map<GmVertexTable, IntSet> inNodesSets = new HashMap<>();
    IntSet inNodesSet = new IntOpenHashSet();
    inNodesSet.add(vertex);
    inNodesSets.put(table, inNodesSet);
    Map<GmVertexTable, IntSet> outNodesSets = new HashMap<>();
    int inc = isReversed ? -1 : 1;
    vertexIdx += inc;
    int edgeIdx = isReversed ? edgeFilters.length - 1 : 0;
    // Each iteration advances one edge of the sub-pattern, so one call covers a whole repetition
    // of the pattern, not a single graph edge. Example: with 2 edge filters, vertex filters 0, 1,
    // 2 are applied forward, or 2, 1, 0 reversed.
    for (int i = 0; i < edgeFilters.length; i++, vertexIdx += inc, edgeIdx += inc) {
      for (Entry<GmVertexTable, IntSet> inNodesEntry : inNodesSets.entrySet()) {
        GmVertexTable vertexTable = inNodesEntry.getKey();
        IntSet inNodes = inNodesEntry.getValue();
        Direction direction = getDirection(localDirection[edgeIdx], isReversed);
        getNeighborConnectedByEdge(vertexTable, inNodes, vertexFilters[vertexIdx], edgeFilters[edgeIdx], direction, outNodesSets);
      }
      // even when this is last -> not a big hassle
      inNodesSets = outNodesSets; // let GC deal
      outNodesSets = new HashMap<>();
    }
    // Neighbors are grouped by their vertex table, and only tables with at least one match appear
    // as keys.
    return inNodesSets;
  }

  /**
   * Gets Neighbor connected by the given edge with filters
   *
   * @param vertexTable source node table
   * @param inNodes source nodes
   * @param unpreparedVertexFilter unprepared vertex filters
   * @param unpreparedEdgeFilter unprepared edge filters
   * @param direction traversal direction
   * @param outNodesSets result set
   */
  private void getNeighborConnectedByEdge(GmVertexTable vertexTable,
                                          IntSet inNodes,
                                          FilterNode unpreparedVertexFilter,
                                          FilterNode unpreparedEdgeFilter,
                                          Direction direction,
                                          Map<GmVertexTable, IntSet> outNodesSets) {
    if (direction.isOutgoing()) {
      // check edges where this table is source
      for (GmEdgeTable edgeTable : vertexTable.getEdgeTablesWhereSource()) {
        // traverse the possible neighbors
        GmVertexTable destinationTable = edgeTable.getDestinationTable();
        final PrepareContextOverNodes vertexPrepareContext = new PrepareContextOverNodes(subMatchCtx, destinationTable);
        final FilterNode vertexFilter = OperatorHelpers.prepareFilterNodeAsMatcher(vertexPrepareContext, unpreparedVertexFilter);
        final EvaluationContextOverNodes evaluationContextOverNodes = new EvaluationContextOverNodes(subMatchCtx, destinationTable);
        final PrepareContextOverEdges edgePrepareContext = new PrepareContextOverEdges(subMatchCtx, edgeTable);
        final FilterNode edgeFilter = OperatorHelpers.prepareFilterNodeAsMatcher(edgePrepareContext, unpreparedEdgeFilter);
        final EvaluationContextOverEdges evaluationContextOverEdges = new EvaluationContextOverEdges(subMatchCtx, edgeTable);

        IntSet res = new IntOpenHashSet();

        // for each node -> get all neighbors
        for (int vertex : inNodes) {
          addNeighborsConnectedByEdge(vertex, edgeTable, vertexFilter, edgeFilter, Direction.OUTGOING, evaluationContextOverNodes, evaluationContextOverEdges, res);
        }
        if (!res.isEmpty()) {
          // Several edge tables can lead to the same destination table, so results are merged into
          // any set already stored for it instead of replacing it.
          IntSet previousResults = outNodesSets.putIfAbsent(destinationTable, res);
          if(previousResults != null) {
            previousResults.addAll(res);
          }
        }
      }
    }
    if (direction.isIncoming()) {
      // check edges where this table is destination
      for (GmEdgeTable edgeTable : vertexTable.getEdgeTablesWhereDestination()) {
        GmVertexTable sourceTable = edgeTable.getSourceTable();
        final PrepareContextOverNodes vertexPrepareContext = new PrepareContextOverNodes(subMatchCtx, sourceTable);
        final FilterNode vertexFilter = OperatorHelpers.prepareFilterNodeAsMatcher(vertexPrepareContext, unpreparedVertexFilter);
        final EvaluationContextOverNodes evaluationContextOverNodes = new EvaluationContextOverNodes(subMatchCtx, sourceTable);
        final PrepareContextOverEdges edgePrepareContext = new PrepareContextOverEdges(subMatchCtx, edgeTable);
        final FilterNode edgeFilter = OperatorHelpers.prepareFilterNodeAsMatcher(edgePrepareContext, unpreparedEdgeFilter);
        final EvaluationContextOverEdges evaluationContextOverEdges = new EvaluationContextOverEdges(subMatchCtx, edgeTable);

        IntSet res = new IntOpenHashSet();

        // for each node -> get all neighbors
        for (int vertex : inNodes) {
          addNeighborsConnectedByEdge(vertex, edgeTable, vertexFilter, edgeFilter, Direction.INCOMING, evaluationContextOverNodes, evaluationContextOverEdges, res);
        }
        if (!res.isEmpty()) {
          // Same merge as for outgoing edges; with direction BOTH both branches can add into the
          // same table's set.
          IntSet previousResults = outNodesSets.putIfAbsent(sourceTable, res);
          if(previousResults != null) {
            previousResults.addAll(res);
          }
        }
      }
    }
  }

  /**
   * Adds neighbors matched by the given filters
   *
   * @param vertex source vertex id
   * @param edgeTable edge table
   * @param vertexFilter prepared vertex filters
   * @param edgeFilter prepared edge filters
   * @param direction traversal direction
   * @param evaluationContextOverVertices vertex filter evaluation context
   * @param evaluationContextOverEdges edge filter evaluation context
   * @param res result
   */
  private void addNeighborsConnectedByEdge(int vertex,
                                           GmEdgeTable edgeTable,
                                           FilterNode vertexFilter,
                                           FilterNode edgeFilter,
                                           Direction direction,
                                           EvaluationContextOverNodes evaluationContextOverVertices,
                                           EvaluationContextOverEdges evaluationContextOverEdges,
                                           IntSet res) {
    final GmGraph.EdgeIdGetter edgeIdGetter = edgeTable.getEdgeIdGetter(direction);
    final IntArray vertexIdx = edgeTable.getNodeIdxForDirection(direction);
    final LongArray begin = edgeTable.getBeginForDirection(direction);
    // The begin array is CSR-style offsets, so begin[vertex + 1] must exist for every vertex id;
    // the neighbors of the vertex are at positions [begin[vertex], begin[vertex + 1]).
    long nbrStart = begin.get(vertex);
    long nbrEnd = begin.get(vertex + 1);

    for (long idx = nbrStart; idx < nbrEnd; idx++) {
      int vertexId = vertexIdx.get(idx);
      long edgeId = edgeIdGetter.getEdgeId(idx);
      // The vertex filter is checked before the edge filter, so an edge whose endpoint fails is
      // never evaluated.
      if (!evaluateVertexFilter(evaluationContextOverVertices, vertexFilter, vertexId)){
        continue;
      }

      if (!evaluateEdgeFilter(evaluationContextOverEdges, edgeFilter, edgeId)){
        continue;
      }
      res.add(vertexId);
    }
  }

  /**
   * @param direction traversal direction
   * @param isReversed whether the traversal is on reversed direction
   *
   * @return direction for visiting neighbors
   */
  private Direction getDirection(Direction direction, boolean isReversed) {
    assert graph.isDirected() || direction == Direction.BOTH; // BOTH is represented as OUT
    if (direction == Direction.BOTH) {
      // An undirected graph stores each edge once in the outgoing layout, so BOTH is read as
      // OUTGOING there; a directed graph keeps BOTH and visits both layouts.
      return graph.isDirected() ? Direction.BOTH : Direction.OUTGOING;
    }
    // For an edge step declared OUTGOING or INCOMING, the reversed walk flips it and the forward
    // walk keeps it. Example: OUTGOING with isReversed false gives false == false, so INCOMING is
    // not chosen and OUTGOING is returned; OUTGOING with isReversed true gives INCOMING. The
    // expression parses as (direction == OUTGOING) == isReversed.
    return direction == Direction.OUTGOING == isReversed ? Direction.INCOMING : Direction.OUTGOING;
  }

  /**
   * Evaluate vertex filters
   *
   * @param filterEvalCtx filter evaluation context
   * @param filterNode prepared vertex filter
   * @param vertexId vertex id
   *
   * @return whether the vertex is successfully filtered
   */
  private boolean evaluateVertexFilter(EvaluationContextOverNodes filterEvalCtx, FilterNode filterNode, int vertexId) {
    EvaluationContext context = filterEvalCtx.set(vertexId);
    // A null prepared filter accepts every vertex, but the context is still positioned on the
    // vertex first.
    return filterNode == null || filterNode.matches(context);
  }

  /**
   * Evaluate edge filter
   *
   * @param filterEvalCtx edge filter evaluation context
   * @param filterNode prepared edge filter
   * @param edgeId edge id
   *
   * @return whether the edge is successfully filtered
   */
  private boolean evaluateEdgeFilter(EvaluationContextOverEdges filterEvalCtx, FilterNode filterNode, long edgeId) {
    EvaluationContext context = filterEvalCtx.set(edgeId);
    // A null prepared filter accepts every edge.
    return filterNode == null || filterNode.matches(context);
  }
}
