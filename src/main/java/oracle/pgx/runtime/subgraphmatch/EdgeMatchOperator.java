/*
 * Extends partial subgraph-match solutions by one pattern edge between two vertices that every
 * incoming solution already binds. For each solution row, it looks up the graph edges joining
 * those two vertices and keeps the row once per edge that passes the matcher, the filter and the
 * distinctness checks. consume sets the output layout, runs consumeForDirectedEdge once per
 * traversal direction needed, merges the thread-local results and hands them to the next operator.
 * consumeForDirectedEdge picks, per input block, the edge tables that could link the two vertex
 * tables, builds one parallel loop per surviving table and dispatches them all together.
 */
package oracle.pgx.runtime.subgraphmatch;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.filter.AllDifferentCalls;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

public class EdgeMatchOperator extends Operator {

  private final OperatorParams params;
  private final CopySolutionPosInfo copySolutionPosInfo;
  /**
   * Column positions, within each input solution row, of the two already-bound vertices; they
   * index both the row's node solutions and the block's vertex table list.
   */
  private final int existingVertex1Pos;
  private final int existingVertex2Pos;
  private final Direction direction;
  /**
   * When true the matched edge id is appended to each output row, which adds one edge column to
   * the layout computed in consume.
   */
  private final boolean storeEdge;
  /**
   * Matchers keyed first by traversal direction, then by edge table; a table with no entry gets a
   * null matcher, which evaluateFilters treats as accepting every edge.
   */
  private final Map<Direction, Map<GmEdgeTable, EdgeMatcher>> matcherMaps;
  private final PatternMatchingSemantic patternMatchingSemantic;
  /**
   * Filter as given by the caller; it is prepared separately for each input block and edge table
   * before use.
   */
  private final FilterNode unpreparedFilterNode;
  /**
   * Optional check run last in evaluateFilters; null disables it.
   */
  private final AllDifferentCalls allDifferentEdges;

  public EdgeMatchOperator(OperatorParams params, int existingVertex1Pos, int existingVertex2Pos,
                           Map<Direction, Map<GmEdgeTable, EdgeMatcher>> matcherMaps, OperatorParams.EdgeParams edgeParams) {
    super(params.subgraphMatchContext);
    this.params = params;
    this.copySolutionPosInfo = params.copySolutionPosInfo;
    // Rows only arrive through consume after produce delegates to the child, so an instance
    // without a child could never receive input.
    if (params.child == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("EMPTY_CHILD"));
    }
    this.existingVertex1Pos = existingVertex1Pos;
    this.existingVertex2Pos = existingVertex2Pos;
    direction = edgeParams.direction;
    storeEdge = edgeParams.storeEdge;
    this.matcherMaps = matcherMaps;
    this.patternMatchingSemantic = params.patternMatchingSemantic;
    this.unpreparedFilterNode = params.filterNode;
    this.allDifferentEdges = edgeParams.allDifferentEdges;
  }

  @Override
  public void produce() {
    // Production starts at the child; rows flow back up through this operator's consume.
    params.child.produce();
  }

  @Override
  public void consume(PartialSolutions partialSolutions) {
    GmGraph graph = subMatchCtx.getGraph();
    int nodeSolutionSize = copySolutionPosInfo.getNumVertices();
    // Output rows keep the copied vertex and edge columns, plus one edge column when the matched
    // edge is stored; e.g. 3 copied edges with storeEdge give 4.
    int edgeSolutionSize = copySolutionPosInfo.getNumEdges() + (storeEdge ? 1 : 0);

    partialSolutions.prepareSolutions(nodeSolutionSize, edgeSolutionSize);

    // On a directed graph each direction flag that is set runs its own pass, and both passes
    // append to the same partial solutions.
    if (graph.isDirected()) {
      if (direction.isOutgoing()) {
        consumeForDirectedEdge(Direction.OUTGOING, graph, partialSolutions);
      }
      if (direction.isIncoming()) {
        consumeForDirectedEdge(Direction.INCOMING, graph, partialSolutions);
      }
    } else if (graph.isUndirected()) {
      // Undirected graphs accept only BOTH, which is then matched with a single OUTGOING pass.
      if (direction != Direction.BOTH) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("DIRECTED_QUERY_EDGE_ON_UNDIRECTED_GRAPH"));
      }
      consumeForDirectedEdge(Direction.OUTGOING, graph, partialSolutions);
    } else {
      if (graph.isMixed()) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("QUERY_ON_MIXED_GRAPH_NOT_SUPPORTED"));
      }
    }

    // Thread-local outputs from all passes are merged before the next operator sees them.
    OperatorHelpers.mergePartialSolution(partialSolutions);

    // Call the next operator in the operator chain
    super.consume(partialSolutions);
  }

  /**
   * Per-thread state built in threadInitInternal: each worker gets its own output set, output
   * block and filter evaluation context.
   */
  private static final class EdgeMatchThreadState {
    final SolutionSet localOutSolutionSet;
    final SolutionBlock localOutSolutionBlock;
    final EvaluationContextOverSolutionBlock evaluationCtx;

    EdgeMatchThreadState(
        final SolutionSet localOutSolutionSet,
        final SolutionBlock localOutSolutionBlock,
        final EvaluationContextOverSolutionBlock evaluationCtx
    ) {
      this.localOutSolutionSet = localOutSolutionSet;
      this.localOutSolutionBlock = localOutSolutionBlock;
      this.evaluationCtx = evaluationCtx;
    }
  }

  private void consumeForDirectedEdge(final Direction direction, final GmGraph graph,
                                      final PartialSolutions partialSolutions) {
    // The direction parameter, not the field, selects matchers here, so the incoming pass uses the
    // incoming matchers.
    final Map<GmEdgeTable, EdgeMatcher> matcherMap = matcherMaps.get(direction);

    final SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
    final List<ThreadPool.ForEachLongWithState<?>> allForEachLoops = new ArrayList<>();

    // Only edge tables connecting the source vertex table to the destination vertex table can match
    for (final SolutionBlock inSolutionBlock : inSolutionSet.getSolutionBlocks().values()) {
      final List<GmVertexTable> vertexTables = inSolutionBlock.getVertexTables();
      final List<GmEdgeTable> edgeTables = inSolutionBlock.getEdgeTables();

      // Vertex and edge tables of the columns kept in output rows; they form the signature of the
      // output block.
      final List<GmVertexTable> copiedVertexTables = copySolutionPosInfo.getVertexTables(vertexTables);
      final List<GmEdgeTable> copiedEdgeTables = copySolutionPosInfo.getEdgeTables(edgeTables);

      final GmVertexTable vertexTable1 = vertexTables.get(existingVertex1Pos);
      final GmVertexTable vertexTable2 = vertexTables.get(existingVertex2Pos);

      // Candidates are the tables starting at the first vertex's table intersected with those
      // ending at the second's, for this pass's direction; e.g. if A and B start at table 1 and B
      // and C end at table 2, only B is scanned.
      final Set<GmEdgeTable> potentialEdgeTables = new HashSet<>(vertexTable1.getEdgeTablesWhereSourceForDirection(direction));
      potentialEdgeTables.retainAll(vertexTable2.getEdgeTablesWhereDestinationForDirection(direction));
      for (final GmEdgeTable edgeTable : potentialEdgeTables) {
        addEdgeTableProcessingForEachLoopIfCouldMatch(direction, partialSolutions, matcherMap, allForEachLoops,
            inSolutionBlock, copiedVertexTables, copiedEdgeTables, edgeTable);
      }
    }

    // Loops collected from all blocks and tables are run together at the end.
    dispatchAllForEachLongLoops(allForEachLoops);
  }

  private void addEdgeTableProcessingForEachLoopIfCouldMatch(final Direction direction,
                                                             final PartialSolutions partialSolutions,
                                                             final Map<GmEdgeTable, EdgeMatcher> matcherMap,
                                                             final List<ThreadPool.ForEachLongWithState<?>> allForEachLoops,
                                                             final SolutionBlock inSolutionBlock,
                                                             final List<GmVertexTable> copiedVertexTables,
                                                             final List<GmEdgeTable> copiedEdgeTables,
                                                             final GmEdgeTable edgeTable) {
    final EdgeMatcher matcher = matcherMap.get(edgeTable);
    // Tables whose matcher can never match are skipped before any filter work.
    if (neverMatches(matcher)) {
      return;
    }

    final PrepareContextOverSolutionBlock prepareContext = new PrepareContextOverSolutionBlock(subMatchCtx, inSolutionBlock, edgeTable);
    // The filter is specialized to this block and edge table; if the result can never match, no
    // loop is created for the table.
    final FilterNode filterNode = OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);

    if (OperatorHelpers.neverMatches(filterNode)) {
      return;
    }

    // Output signature: the copied edge tables, plus this table when the edge is stored.
    final List<GmEdgeTable> newEdgeTables = OperatorHelpers.getExpandedEdgeTableSignatureList(copiedEdgeTables, edgeTable, storeEdge);
    final SolutionBlockSignature newSignature = new SolutionBlockSignature(copiedVertexTables, newEdgeTables);

    // Index of the table in the match context, passed to each thread's filter evaluation context.
    final int edgeTableId = subMatchCtx.getEdgeTableIndex(edgeTable);

    allForEachLoops.add(getEdgeMatchForEachLoopForEdgeTable(
        direction, partialSolutions, inSolutionBlock, edgeTable, matcher, filterNode, newSignature, edgeTableId));
  }

  private ForEachLongWithStateForSubgraphMatch<EdgeMatchThreadState> getEdgeMatchForEachLoopForEdgeTable(
      final Direction direction,
      final PartialSolutions partialSolutions,
      final SolutionBlock inSolutionBlock,
      final GmEdgeTable edgeTable,
      final EdgeMatcher matcher,
      final FilterNode filterNode,
      final SolutionBlockSignature newSignature,
      final int edgeTableId) {
    // One iteration per solution row of the input block.
    return new ForEachLongWithStateForSubgraphMatch<EdgeMatchThreadState>(inSolutionBlock.getSolutionCount(), subMatchCtx) {
      @Override
      public EdgeMatchThreadState threadInitInternal() {
        // Each thread allocates its own output set and the block for the new signature, so
        // segments on different threads write to different blocks.
        final SolutionSet threadLocalSolutionSet = partialSolutions.allocateOutSolutionsSet();
        final SolutionBlock threadLocalSolutionBlock = threadLocalSolutionSet.getOrCreateSolutionBlock(newSignature);
        final EvaluationContextOverSolutionBlock threadLocalFilterEvalCtx = EvaluationContextOverSolutionBlock.get(
            subMatchCtx, inSolutionBlock, unpreparedFilterNode, -1, edgeTableId, -1);
        return new EdgeMatchThreadState(threadLocalSolutionSet, threadLocalSolutionBlock, threadLocalFilterEvalCtx);
      }

      @Override
      protected void doSegmentInternal(long from, long to, final EdgeMatchThreadState threadState) {
        final SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
        final EvaluationContextOverSolutionBlock filterEvalCtx = threadState.evaluationCtx;

        for (long i = from; i < to; i++) {
          int node1 = inSolutionBlock.getNodeSolution(i, existingVertex1Pos);
          int node2 = inSolutionBlock.getNodeSolution(i, existingVertex2Pos);
          // Every edge between the two bound vertices in this table is visited, so parallel edges
          // each yield their own output row.
          LongIterator it = edgeTable.getEdgeId(node1, node2, direction).iterator();
          while (it.hasNext()) {
            long edgeId = it.nextLong();
            // An id of -1 is skipped; otherwise matcher, filter and distinct-edge checks run
            // before the injective check, and a row passing all is copied once per accepted edge.
            if (edgeId != -1
                && evaluateFilters(matcher, filterNode, filterEvalCtx, inSolutionBlock, i, edgeTable, edgeId)
                && checkInjectiveConstraint(inSolutionBlock, i, edgeTable, edgeId)) {
              // If the match succeeded, copy the solution into the out block and optionally store the edge
              inSolutionBlock.addSolution(localOutSolutionBlock, i, copySolutionPosInfo);
              // Added right after the row copy so the edge pairs with that row.
              if (storeEdge) {
                localOutSolutionBlock.addEdge(edgeId);
              }
            }
          }
        }
      }

      @Override
      public void threadEndInternal(final EdgeMatchThreadState threadState) {
        final SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
        final SolutionSet localOutSolutionSet = threadState.localOutSolutionSet;
        // Threads that found no match leave no empty block in their output set.
        localOutSolutionSet.removeBlockIfEmpty(localOutSolutionBlock);
      }
    };
  }

  /**
   * Homomorphism accepts any edge; isomorphism rejects an edge already bound in the same row, so
   * one graph edge cannot match two pattern edges; any other semantic value yields false.
   */
  private boolean checkInjectiveConstraint(SolutionBlock inSolutionBlock, long solutionPos, GmEdgeTable table,
                                           long edgeId) {
    return patternMatchingSemantic == PatternMatchingSemantic.HOMOMORPHISM
        || (patternMatchingSemantic == PatternMatchingSemantic.ISOMORPHISM && !inSolutionBlock
        .isEdgeInSolution(solutionPos, table, edgeId));
  }

  /**
   * Helper method to check if the matcher is an always false matcher.
   *
   * @param matcher
   *          the matcher
   * @return true if the match method of the given matcher can never return true, false otherwise
   */
  private boolean neverMatches(EdgeMatcher matcher) {
    if (matcher instanceof MatcherFactory.AlwaysFalseMatcher) {
      return true;
    }
    return false;
  }

  private boolean evaluateFilters(final EdgeMatcher matcher, final FilterNode filterNode,
                                  EvaluationContextOverSolutionBlock filterEvalCtx,
                                  final SolutionBlock solutionBlock, final long solutionPosition, final GmEdgeTable edgeTable, final long edgeId) {
    // A null matcher accepts every edge.
    if (matcher != null && !matcher.match(edgeId)) {
      return false;
    }
    if (filterNode != null) {
      // The thread's context is repositioned to the current row and edge before each evaluation.
      final EvaluationContext context = filterEvalCtx
          .setSolution(solutionPosition)
          .setEdgeId(edgeId);
      if (!filterNode.matches(context)) {
        return false;
      }
    }
    // Without distinctness calls the edge passes.
    return allDifferentEdges == null || allDifferentEdges.evaluate(solutionBlock, solutionPosition, edgeTable, edgeId);
  }
}
