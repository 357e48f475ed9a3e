/*
 * Finds up to k shortest paths from a source vertex taken from each incoming partial solution, and
 * emits one output row per path endpoint that passes the path filters. consume first sizes the
 * output columns and builds one parallel loop per non-empty input block. Each worker thread then
 * runs the top-k generator for every row and copies the row into a per-destination-table output
 * block. It also appends the destination, the path vertices and edges, and any path aggregation
 * values. After the threads finish, their outputs are merged, optionally filtered on the
 * aggregated values, and passed on through the base class.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.Direction;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.aggregation.Aggregation;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationHelpers;
import oracle.pgx.runtime.subgraphmatch.aggregation.AggregationInfo;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverEdges;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverNodes;
import oracle.pgx.runtime.subgraphmatch.shortestpath.PathFilterEvaluator;
import oracle.pgx.runtime.subgraphmatch.shortestpath.ShortestPathQueue;
import oracle.pgx.runtime.subgraphmatch.shortestpath.TopKShortestPathGenerator;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

/**
 * Extends Operator, whose consume receives the filtered output at the end of this class's consume.
 */
public class ShortestPathOperator extends Operator {

  /**
   * produce only forwards to this operator; all path work happens when partial solutions reach
   * consume.
   */
  private final Operator child;
  /**
   * Number of shortest paths requested per source vertex; it is handed unchanged to every thread's
   * TopKShortestPathGenerator.
   */
  private final int k;
  private final FilterNode sourceDestinationFilter;
  /**
   * Both destination matcher maps are passed into each thread's PathFilterEvaluator and are not
   * read anywhere else here.
   */
  private final Map<GmVertexTable, NodeMatcher> destinationVertexLabelMatcherMap;
  private final Map<GmVertexTable, NodeMatcher> destinationVertexKeyMatcherMap;
  private final FilterNode pathSourceVertexFilter;
  private final FilterNode pathDestinationVertexFilter;
  private final FilterNode pathEdgeFilter;
  private final FilterNode pathAggregationFilter;
  private final Direction direction;
  /**
   * Stored on every output block and also used when deciding which path vertices feed vertex
   * aggregations.
   */
  private final boolean pathStoredInReverseOrder;
  private final CopySolutionPosInfo copySolutionPosInfo;
  /**
   * Column index of the source vertex, used both in each input block's vertex table list and in
   * its node solutions.
   */
  private final int sourceVertexPosition;
  /**
   * Handed unchanged to each thread's PathFilterEvaluator.
   */
  private final Integer destinationVertexPosition;
  private final boolean storeDestination;
  /**
   * Gates the path start and end markers written around every expanded path.
   */
  private final boolean storePath;
  private final boolean storePathVertex;
  private final boolean storePathEdge;
  /**
   * List order matters: index i lines up with the i-th Aggregation built per path and with the
   * order results are written out.
   */
  private final List<AggregationInfo> pathAggregationInfoList;

  public ShortestPathOperator(
      SubgraphMatchContext ctx,
      Operator child,
      int k,
      FilterNode sourceDestinationFilter,
      Map<GmVertexTable, NodeMatcher> destinationVertexLabelMatcherMap,
      Map<GmVertexTable, NodeMatcher> destinationVertexKeyMatcherMap,
      FilterNode pathSourceVertexFilter,
      FilterNode pathDestinationVertexFilter,
      FilterNode pathEdgeFilter,
      FilterNode pathAggregationFilter,
      Direction direction,
      boolean pathStoredInReverseOrder,
      CopySolutionPosInfo copySolutionPosInfo,
      int sourceVertexPosition,
      Integer destinationVertexPosition,
      boolean storeDestination,
      boolean storePathVertex,
      boolean storePathEdge,
      List<AggregationInfo> pathAggregationInfoList) {
    super(ctx);
    this.child = child;
    this.k = k;
    this.sourceDestinationFilter = sourceDestinationFilter;
    this.destinationVertexLabelMatcherMap = destinationVertexLabelMatcherMap;
    this.destinationVertexKeyMatcherMap = destinationVertexKeyMatcherMap;
    this.pathSourceVertexFilter = pathSourceVertexFilter;
    this.pathDestinationVertexFilter = pathDestinationVertexFilter;
    this.pathEdgeFilter = pathEdgeFilter;
    this.pathAggregationFilter = pathAggregationFilter;
    this.direction = direction;
    this.pathStoredInReverseOrder = pathStoredInReverseOrder;
    this.copySolutionPosInfo = copySolutionPosInfo;
    this.sourceVertexPosition = sourceVertexPosition;
    this.destinationVertexPosition = destinationVertexPosition;
    this.storeDestination = storeDestination;
    // Derived rather than passed in. For example, storePathVertex false and storePathEdge true
    // gives storePath true, so markers are written and only edges go inside them.
    this.storePath = storePathVertex || storePathEdge;
    this.storePathVertex = storePathVertex;
    this.storePathEdge = storePathEdge;
    this.pathAggregationInfoList = pathAggregationInfoList;
  }

  /**
   * Each output column count is the number of columns copied from the input plus the columns this
   * operator appends. For example, copying 2 vertices with storeDestination set gives 3 node
   * columns, and each type count also adds that type's aggregation result columns. It runs first
   * in consume, before any worker allocates its output set.
   */
  private void prepareSolutions(PartialSolutions partialSolutions) {
    int outNumNodes = copySolutionPosInfo.getNumVertices() + (storeDestination ? 1 : 0);
    int outNumEdges = copySolutionPosInfo.getNumEdges();
    int outNumPaths = copySolutionPosInfo.getPathPositions().length + (storePath ? 1 : 0);
    int outNumLongs = copySolutionPosInfo.getLongPositions().length + ExpEvalInfo.getNumLongs(pathAggregationInfoList);
    int outNumDoubles =
        copySolutionPosInfo.getDoublePositions().length + ExpEvalInfo.getNumDoubles(pathAggregationInfoList);
    int outNumInts = copySolutionPosInfo.getIntPositions().length + ExpEvalInfo.getNumInts(pathAggregationInfoList);
    int outNumStrings =
        copySolutionPosInfo.getStringPositions().length + ExpEvalInfo.getNumStrings(pathAggregationInfoList);
    int outNumBooleans =
        copySolutionPosInfo.getBooleanPositions().length + ExpEvalInfo.getNumBooleans(pathAggregationInfoList);
    int outNumFloats =
        copySolutionPosInfo.getFloatPositions().length + ExpEvalInfo.getNumFloats(pathAggregationInfoList);
    int outNumLocalDates =
        copySolutionPosInfo.getLocalDatePositions().length + ExpEvalInfo.getNumDates(pathAggregationInfoList);
    int outNumTimes =
        copySolutionPosInfo.getTimePositions().length + ExpEvalInfo.getNumTimes(pathAggregationInfoList);
    int outNumTimestamps =
        copySolutionPosInfo.getTimestampPositions().length + ExpEvalInfo.getNumTimestamps(pathAggregationInfoList);
    int outNumTimesWithTimezone =
        copySolutionPosInfo.getTimeWithTimezonePositions().length +
        ExpEvalInfo.getNumTimesWithTimezone(pathAggregationInfoList);
    int outNumTimestampsWithTimezone =
        copySolutionPosInfo.getTimestampWithTimezonePositions().length +
        ExpEvalInfo.getNumTimestampsWithTimezone(pathAggregationInfoList);
    int outNumStringSets =
        copySolutionPosInfo.getStringSetPositions().length + ExpEvalInfo.getNumStringSets(pathAggregationInfoList);
    int outNumPoint2Ds =
        copySolutionPosInfo.getPoint2DPositions().length + ExpEvalInfo.getNumPoint2Ds(pathAggregationInfoList);
    // Argument order follows the callee's parameter list, where string sets come before the date
    // and time counts, not the order of the locals above.
    partialSolutions.prepareSolutions(
        outNumNodes,
        outNumEdges,
        outNumPaths,
        outNumLongs,
        outNumDoubles,
        outNumInts,
        outNumStrings,
        outNumBooleans,
        outNumFloats,
        outNumStringSets,
        outNumLocalDates,
        outNumTimes,
        outNumTimestamps,
        outNumTimesWithTimezone,
        outNumTimestampsWithTimezone,
        outNumPoint2Ds);
  }


  @Override
  public void produce() {
    // Nothing is generated here; the child drives the pipeline.
    child.produce();
  }

  @Override
  public void consume(PartialSolutions partialSolutions) {
    // The order is required: the output layout is set first, then the parallel search writes rows,
    // then the thread-local results are merged. Only then can the aggregation filter run, because
    // aggregation values exist only in the produced rows.
    prepareSolutions(partialSolutions);

    consumeForDirectedEdge(partialSolutions);

    OperatorHelpers.mergePartialSolution(partialSolutions);

    // With no aggregation filter, every merged row is passed on.
    if (pathAggregationFilter != null) {
      SolutionSet outSolutionSet = OperatorHelpers.filterInSolutionSet(subMatchCtx, partialSolutions,
          pathAggregationFilter);

      partialSolutions.overrideInSolutions(outSolutionSet);
    }

    super.consume(partialSolutions);
  }

  /**
   * Builds one loop per input block and dispatches them together. Empty blocks are skipped, so
   * they get no thread state or output blocks.
   */
  private void consumeForDirectedEdge(PartialSolutions partialSolutions) {
    SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
    List<ThreadPool.ForEachLongWithState<?>> forEachLoops = new ArrayList<>();

    for (SolutionBlock inSolutionBlock : inSolutionSet.getSolutionBlocks().values()) {
      if (inSolutionBlock.getSolutionCount() == 0) {
        continue;
      }

      List<GmVertexTable> vertexTables = inSolutionBlock.getVertexTables();
      // All rows of a block share one vertex table per column, so a single source table serves the
      // whole loop.
      GmVertexTable sourceVertexTable = vertexTables.get(sourceVertexPosition);

      forEachLoops.add(getTopKShortestPathLoopForDirection(partialSolutions, inSolutionBlock, sourceVertexTable));
    }

    // Runs all collected loops.
    dispatchAllForEachLongLoops(forEachLoops);
  }

  /**
   * Output blocks are created eagerly, one per vertex table that can still be a destination, so
   * workers only look them up. Without storeDestination, every table asks for the same signature.
   */
  private Map<GmVertexTable, SolutionBlock> prepareOutSolutionBlocksForPossibleDestinations(SolutionSet solutionSet,
      SolutionBlock inSolutionBlock, PathFilterEvaluator filterEvaluator) {
    Map<GmVertexTable, SolutionBlock> threadLocalOutSolutionBlocks = new HashMap<>();

    // the signatures for all out solution blocks are the same before adding the destination node;
    // the next two arrayLists are used as a signature for getting the right solutionBlock from the solutionSet
    // for each possibleDestinationVertexTable;
    for (GmVertexTable possibleDestinationVertexTable : subMatchCtx.getVertexTables().values()) {
      // Tables the filter rules out get no entry. doSegmentInternal applies the same check before
      // its map lookup, so it never asks for a missing table.
      if (filterEvaluator.destinationTableNeverMatches(possibleDestinationVertexTable)) {
        continue;
      }

      // initialize a new arrayLists for each possibleDestinationVertexTable;
      // otherwise last entries will still exist;
      List<GmVertexTable> vertexTables = inSolutionBlock.getVertexTables();
      List<GmEdgeTable> edgeTables = inSolutionBlock.getEdgeTables();
      List<GmVertexTable> copiedVertexTables = copySolutionPosInfo.getVertexTables(vertexTables);
      List<GmEdgeTable> copiedEdgeTables = copySolutionPosInfo.getEdgeTables(edgeTables);

      if (storeDestination) {
        // The destination table is appended last, matching the extra node column counted in
        // prepareSolutions.
        copiedVertexTables.add(possibleDestinationVertexTable); // only add when storing destination;
      }

      SolutionBlock outSolutionBlock = solutionSet.getOrCreateSolutionBlock(
          new SolutionBlockSignature(copiedVertexTables, copiedEdgeTables)
      );

      // set the flag to indicate whether this path is in "wrong" direction;
      // meaning it will be queried from destination to source although it
      // represents source to destination(forward) direction in the input pathPattern;
      // therefore, after generating the path solution, the path has to be reversed;
      // this flag is needed to know if the path is "wrong" and reverse it during path expansion;
      outSolutionBlock.setPathStoredInReverseOrder(pathStoredInReverseOrder);

      // Keyed by destination table so each found path can be routed to the block whose signature
      // includes that table.
      threadLocalOutSolutionBlocks.put(possibleDestinationVertexTable, outSolutionBlock);
    }
    return threadLocalOutSolutionBlocks;
  }

  private ThreadPool.ForEachLongWithState<?> getTopKShortestPathLoopForDirection(
      PartialSolutions partialSolutions,
      SolutionBlock inSolutionBlock,
      GmVertexTable sourceVertexTable) {
    // The loop runs over the row indices of one input block.
    return new ForEachLongWithStateForSubgraphMatch<ShortestPathThreadState>(
        inSolutionBlock.getSolutionCount(), subMatchCtx) {
      @Override
      public ShortestPathOperator.ShortestPathThreadState threadInitInternal() {
        // Each thread gets its own output set, evaluator, out blocks and generator, so segments
        // write without sharing state; the merge happens later in consume.
        SolutionSet threadLocalSolutionSet = partialSolutions.allocateOutSolutionsSet();
        PathFilterEvaluator filterEvaluator = new PathFilterEvaluator(subMatchCtx,
            inSolutionBlock, sourceVertexTable, pathSourceVertexFilter, pathDestinationVertexFilter, pathEdgeFilter,
            sourceDestinationFilter, destinationVertexPosition, destinationVertexLabelMatcherMap,
            destinationVertexKeyMatcherMap);
        Map<GmVertexTable, SolutionBlock> outSolutionBlocks =
            prepareOutSolutionBlocksForPossibleDestinations(threadLocalSolutionSet, inSolutionBlock, filterEvaluator);
        TopKShortestPathGenerator topKShortestPathGenerator =
            new TopKShortestPathGenerator(subMatchCtx, filterEvaluator, sourceVertexTable, direction, k);
        return new ShortestPathOperator.ShortestPathThreadState(threadLocalSolutionSet,
            outSolutionBlocks, topKShortestPathGenerator);
      }

      @Override
      public void doSegmentInternal(long from, long to, ShortestPathOperator.ShortestPathThreadState threadState) {
        // Fetched once per segment, because the generator refills this same queue for every source
        // vertex.
        ShortestPathQueue shortestPathQueue = threadState.topKShortestPathGenerator.getShortestPathQueue();
        PathFilterEvaluator filterEvaluator = threadState.topKShortestPathGenerator.getFilterEvaluator();

        for (long i = from; i < to; i++) {
          int sourceVertex = inSolutionBlock.getNodeSolution(i, sourceVertexPosition);
          // Points the evaluator at row i so filters that refer to the input row are evaluated
          // against the current solution.
          filterEvaluator.setSolutionPosition(i);

          // fill the shortest path queue with the top-k shortest paths starting at the source vertex
          threadState.topKShortestPathGenerator.generate(sourceVertex);

          // Each queue entry j is tried as a destination. If it passes, j becomes the path end
          // that expandPath traces back through previousNodeIndex.
          for (long j = 0; j < shortestPathQueue.size; j++) {
            int destinationVertexTableId = shortestPathQueue.vertexTableQueue.get(j);
            int destinationId = shortestPathQueue.vertexQueue.get(j);

            GmVertexTable destinationVertexTable = subMatchCtx.getVertexTableFromIndex(destinationVertexTableId);

            if (filterEvaluator.destinationTableNeverMatches(destinationVertexTable)) {
              continue;
            }

            // The row is only emitted when both the destination and the source-destination check
            // pass for this queue entry.
            if (filterEvaluator.sourceDestinationMatch(destinationVertexTable, destinationId, destinationVertexTableId)) {
              SolutionBlock outSolutionBlock = threadState.outSolutionBlocks.get(destinationVertexTable);
              addPathToOutSolutionBlock(filterEvaluator, inSolutionBlock, outSolutionBlock, i, j, destinationId,
                  shortestPathQueue);
            }
          }
          // Must run before the next source; otherwise queue entries from this source would be
          // read as paths of the next one.
          threadState.topKShortestPathGenerator.reset();
        }
      }

      @Override
      public void threadEndInternal(ShortestPathThreadState threadState) {
        // Out blocks were created for every possible destination, so blocks that received no rows
        // are dropped before the merge. close then releases only the generator, leaving the output
        // set for merging.
        SolutionSet localOutSolutionSet = threadState.outSolutionSet;
        // remove thread local empty outSolutionBlocks before merging
        for (SolutionBlock outSolutionBlock : threadState.outSolutionBlocks.values()) {
          localOutSolutionSet.removeBlockIfEmpty(outSolutionBlock);
        }
        threadState.close();
      }
    };
  }

  /**
   * Writes one output row in column order: copied input values first, then the destination node,
   * then the bracketed path contents and aggregation results from expandPath.
   */
  private void addPathToOutSolutionBlock(PathFilterEvaluator filterEvaluator, SolutionBlock inSolutionBlock,
      SolutionBlock outSolutionBlock, long solutionPos, long pathEndIndex, int destinationId,
      ShortestPathQueue shortestPathQueue) {
    inSolutionBlock.addSolution(outSolutionBlock, solutionPos, copySolutionPosInfo);
    if (storeDestination) {
      outSolutionBlock.addNode(destinationId);
    }

    if (storePath) {
      outSolutionBlock.addPathStart();
    }
    expandPath(filterEvaluator, outSolutionBlock, pathEndIndex, shortestPathQueue);
    if (storePath) {
      outSolutionBlock.addPathEnd();
    }
  }

  /**
   * Expands a shortest path of a solution, walking back from its end to its start, into the vertices, edges,
   * and aggregation values along the path.
   *
   * @param outSolutionBlock the data structure to store all the vertices, edges, and values along the path.
   * @param pathEndIndex the index of the last node of the shortest path
   *                     in {@code ShortestPathQueue}
   * @param shortestPathQueue contains all found shortest paths
   */
  private void expandPath(PathFilterEvaluator filterEvaluator, SolutionBlock outSolutionBlock, long pathEndIndex,
      ShortestPathQueue shortestPathQueue) {
    // With no path to store and no aggregations, walking the path would produce nothing.
    if (!storePath && pathAggregationInfoList.isEmpty()) {
      return;
    }
    // A fresh set of aggregations for each path, one per AggregationInfo in list order, so values
    // never carry over between paths.
    List<Aggregation> aggregations = Aggregation.createAggregationsForKey(pathAggregationInfoList);

    long currentIndex = pathEndIndex;
    // first holds only for the entry at pathEndIndex. last holds for the entry whose previous
    // index is negative, where the walk stops.
    boolean first = true, last;

    // Walks from the end toward the start, so vertices and edges are appended in end-to-start
    // queue order.
    while (currentIndex >= 0) {
      long nextIndex = shortestPathQueue.previousNodeIndex.get(currentIndex);
      last = nextIndex < 0;
      int vertexId = shortestPathQueue.vertexQueue.get(currentIndex);
      int vertexTableId = shortestPathQueue.vertexTableQueue.get(currentIndex);
      // The edge stored at an entry is paired with that entry's vertex. An id or table of -1 marks
      // an entry with no edge, which readValueIntoPathAggregation skips.
      long edgeId = shortestPathQueue.edgeQueue.get(currentIndex);
      int edgeTableId = shortestPathQueue.edgeTableQueue.get(currentIndex);
      if (storePath) {
        if (storePathVertex) {
          outSolutionBlock.addVertexToPath(vertexId, vertexTableId);
        }

        if (storePathEdge) {
          outSolutionBlock.addEdgeToPath(edgeId, edgeTableId);
        }
      }

      // add aggregation value
      if (pathAggregationInfoList.size() > 0) {
        readValueIntoPathAggregation(aggregations, filterEvaluator, vertexId, vertexTableId, edgeId, edgeTableId, first,
            last);
      }

      // A negative next index ends the loop after the current entry is processed.
      currentIndex = nextIndex;
      first = false;
    }

    // write aggregation results
    for (int i = 0; i < pathAggregationInfoList.size(); ++i) {
      AggregationHelpers.writeAggregationValue(outSolutionBlock, pathAggregationInfoList.get(i), aggregations.get(i));
    }
  }

  private void readValueIntoPathAggregation(List<Aggregation> aggregations, PathFilterEvaluator filterEvaluator,
      int vertexId, int vertexTableId, long edgeId, int edgeTableId, boolean first, boolean last) {
    // Entries carrying -1 add nothing to edge aggregations. For example, a walk over 3 entries
    // where one has edge id -1 feeds 2 edge values.
    boolean validEdge = (edgeId != -1) && (edgeTableId != -1);

    for (int i = 0; i < pathAggregationInfoList.size(); ++i) {
      AggregationInfo aggregationInfo = pathAggregationInfoList.get(i);
      assert aggregationInfo.isPathAggregation();

      // edge aggregations - edges of solution path
      if (aggregationInfo.isPathEdgeAggregation() && validEdge) {
        EvaluationContextOverEdges evaluationContextOverEdges =
            filterEvaluator.getEvaluationContextOverEdges(subMatchCtx.getEdgeTableFromIndex(edgeTableId));
        evaluationContextOverEdges.set(edgeId);

        AggregationHelpers.readValueIntoAggregation(edgeId, aggregationInfo, aggregations.get(i),
            evaluationContextOverEdges);
      }

      // vertex aggregations - vertices of solution path that are not skipped
      if (aggregationInfo.isPathVertexAggregation() && !OperatorHelpers.shouldSkipVertexAlongThePath(first, last,
          aggregationInfo.isPathSourceVertexAggregation(), pathStoredInReverseOrder)) {
        EvaluationContextOverNodes evaluationContextOverNodes =
            filterEvaluator.getEvaluationContextOverNodes(subMatchCtx.getVertexTableFromIndex(vertexTableId));
        evaluationContextOverNodes.set(vertexId);

        AggregationHelpers.readValueIntoAggregation(vertexId, aggregationInfo, aggregations.get(i),
            evaluationContextOverNodes);
      }
    }
  }

  /**
   * Per-thread state for one input block's loop: the private output set, its destination-keyed
   * blocks and the generator that owns the reused queue and evaluator.
   */
  public static final class ShortestPathThreadState {
    final SolutionSet outSolutionSet;
    final Map<GmVertexTable, SolutionBlock> outSolutionBlocks;
    final TopKShortestPathGenerator topKShortestPathGenerator;

    ShortestPathThreadState(
        SolutionSet outSolutionSet,
        Map<GmVertexTable, SolutionBlock> outSolutionBlocks,
        TopKShortestPathGenerator topKShortestPathGenerator) {
      this.outSolutionSet = outSolutionSet;
      this.outSolutionBlocks = outSolutionBlocks;
      this.topKShortestPathGenerator = topKShortestPathGenerator;
    }

    /**
     * Only the generator is released; the output set must stay intact for the merge in consume.
     */
    public void close() {
      topKShortestPathGenerator.close();
    }
  }
}
