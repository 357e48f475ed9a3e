/*
 * Extends each incoming partial solution by one hop. For each solution it takes the vertex at a
 * fixed position, walks its CSR adjacency over each edge table that has that vertex's table as
 * source in the given direction, and emits one output solution per accepted neighbor. consume
 * sizes the output, runs consumeForDirectedEdge for each direction, merges the thread-local
 * results and passes them to the parent. A neighbor is accepted when the matcher, the prepared
 * filter, the all-different checks and, under isomorphism, the injective check all pass. For
 * vertices of high degree, matches are cached per (vertex table, edge table, neighbor table)
 * triple and replayed on later visits.
 */
package oracle.pgx.runtime.subgraphmatch;

import static oracle.pgx.config.PatternMatchingSemantic.HOMOMORPHISM;
import static oracle.pgx.config.PatternMatchingSemantic.ISOMORPHISM;
import static oracle.pgx.runtime.subgraphmatch.OperatorHelpers.getExpandedEdgeTableSignatureList;
import static oracle.pgx.runtime.subgraphmatch.OperatorHelpers.getExpandedVertexTableSignatureList;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool.ForEachLongWithState;
import oracle.pgx.runtime.subgraphmatch.filter.AllDifferentCalls;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.decoders.CsrBeginDecoder;

import org.apache.commons.lang3.tuple.Triple;

public class NeighborMatchOperator extends Operator {

  /**
   * Vertex slots per output solution: the copied vertices plus one when the neighbor is stored,
   * e.g. 3 copied vertices with storeVertex true gives 4.
   */
  private final int nodeSolutionSize;
  private final int edgeSolutionSize;

  /**
   * Degree at or above which neighborMatchLoop takes the cached path; below it the adjacency is
   * always scanned directly.
   */
  private final int supernodeCacheThreshold;

  /**
   * General configuration parameters
   */
  private final OperatorParams params;
  private final CopySolutionPosInfo copySolutionPosInfo;

  /**
   * Configuration parameters specific to this operator.
   */
  private final Map<Direction, Map<GmEdgeTable, NeighborMatcher>> matcherMaps;
  /**
   * Index into each input solution's node slots of the vertex whose neighbors are expanded.
   */
  private final int existingVertexPos;
  private final Direction direction;
  private final boolean storeVertex;
  private final boolean storeEdge;//whether or not we need to store edges during intermediate solutions
  private final PatternMatchingSemantic patternMatchingSemantic;

  /**
   * True when this is not a sub-query. It selects HashMap or ConcurrentHashMap for the caches, and
   * decides whether caches are closed at the end of consume or registered with the context
   * instead.
   */
  private final boolean accessedBySingleThread;
  /**
   * One cache per (source vertex table, edge table, neighbor table) triple; null when useCache is
   * false, so every access must be guarded by useCache.
   */
  private final Map<Triple<GmVertexTable, GmEdgeTable, GmVertexTable>, MatchedResultCache> resultCaches;
  private final FilterNode unpreparedFilterNode;
  private final boolean useCache;
  /**
   * Neighbor ids go into cached matches when they are stored in the output or the semantic is
   * isomorphism; MatchedResultCache.consume is later given both the semantic and storeVertex.
   */
  private final boolean cacheVertex;

  /**
   * Either of these may be null, and evaluateFilters then skips that check.
   */
  private final AllDifferentCalls allDifferentVertices;
  private final AllDifferentCalls allDifferentEdges;

  public NeighborMatchOperator(OperatorParams params, int existingVertexPos, Map<Direction, Map<GmEdgeTable, NeighborMatcher>> matcherMaps,
      OperatorParams.EdgeParams edgeParams, OperatorParams.VertexParams vertexParams, boolean useCache) {
    super(params.subgraphMatchContext);
    // A child is required because produce only forwards to it and solutions arrive from it.
    if (params.child == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("EMPTY_CHILD"));
    }
    this.params = params;
    this.copySolutionPosInfo = params.copySolutionPosInfo;

    this.existingVertexPos = existingVertexPos;
    this.direction = edgeParams.direction;
    this.storeVertex = vertexParams.storeVertex;
    this.storeEdge = edgeParams.storeEdge;
    this.matcherMaps = matcherMaps;
    this.patternMatchingSemantic = params.patternMatchingSemantic;
    this.unpreparedFilterNode = params.filterNode;

    this.useCache = useCache;
    // Derived once here so the cached and uncached paths agree on what each cache entry holds.
    this.cacheVertex = storeVertex || (patternMatchingSemantic == ISOMORPHISM);

    this.allDifferentVertices = vertexParams.allDifferentVertices;
    this.allDifferentEdges = edgeParams.allDifferentEdges;

    this.nodeSolutionSize = params.copySolutionPosInfo.getNumVertices() + (storeVertex ? 1 : 0);
    this.edgeSolutionSize = params.copySolutionPosInfo.getNumEdges() + (storeEdge ? 1 : 0);

    // Read once per operator, so a config change has no effect on an operator that already exists.
    this.supernodeCacheThreshold = subMatchCtx.getRuntimeConfig().getPatternMatchingSupernodeCacheThreshold();

    // Sub-queries run on the calling thread, so plain maps suffice there; otherwise the loops run
    // in parallel and share the cache map, which must therefore be concurrent.
    this.accessedBySingleThread = !subMatchCtx.isSubQuery();
    if (useCache) {
      this.resultCaches = accessedBySingleThread ? new HashMap<>() : new ConcurrentHashMap<>();
    } else {
      this.resultCaches = null;
    }
  }

  @Override
  public void produce() {
    // Work starts at the child; solutions reach this operator later through consume, when the
    // child passes them to its parent.
    params.child.produce();
  }

  @Override
  public void consume(PartialSolutions partialSolutions) {
    GmGraph graph = subMatchCtx.getGraph();
    // Output sizes must be fixed before any block is written, since every solution added later
    // uses these slot counts.
    partialSolutions.prepareSolutions(nodeSolutionSize, edgeSolutionSize);
    // consumeForDirectedEdge is called with each concrete direction that OperatorHelpers derives
    // from the configured one.
    OperatorHelpers.consumeForDirection(graph, direction, partialSolutions, this::consumeForDirectedEdge);

    // free the allocated cache resources
    if (useCache && accessedBySingleThread) {
      // By this point every loop has finished on this thread, so the caches can be closed. In
      // parallel mode they were registered with the context in getResultCache instead.
      resultCaches.forEach((st, cache) -> cache.close());
    }
    // Thread-local output sets are merged before the parent sees them.
    OperatorHelpers.mergePartialSolution(partialSolutions);
    super.consume(partialSolutions);
  }

  /**
   * Chooses the map type by the same threading rule as resultCaches; the parameter is not used.
   */
  protected <I, K, V> Map<K, V> createMap(I parameter) {
    if (accessedBySingleThread) {
      return new HashMap<>();
    } else {
      return new ConcurrentHashMap<>();
    }
  }

  /**
   * Everything mutated while matching neighbors: the output set and block, the filter context and
   * the stateful decoder. Each thread needs its own copy so that no synchronization is needed.
   */
  private static final class NeighborMatchThreadState {
    final SolutionSet localOutSolutionSet;
    final SolutionBlock localOutSolutionBlock;
    final EvaluationContextOverSolutionBlock evaluationCtx;
    final CsrBeginDecoder decoder;

    NeighborMatchThreadState(
        SolutionSet localOutSolutionSet,
        SolutionBlock localOutSolutionBlock,
        EvaluationContextOverSolutionBlock evaluationCtx,
        CsrBeginDecoder decoder
    ) {
      this.localOutSolutionSet = localOutSolutionSet;
      this.localOutSolutionBlock = localOutSolutionBlock;
      this.evaluationCtx = evaluationCtx;
      this.decoder = decoder;
    }
  }

  /**
   * Collects one loop per (input block, edge table) pair and dispatches them all together. In
   * sub-query mode the work is done inline by addProcessingLoopIfNeighborsCouldMatch, so the list
   * stays empty.
   */
  private void consumeForDirectedEdge(Direction direction, PartialSolutions partialSolutions) {
    SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
    Map<GmEdgeTable, NeighborMatcher> matcherMap = matcherMaps.get(direction);

    List<ForEachLongWithState<?>> forEachLoops = new ArrayList<>();
    for (SolutionBlock inSolutionBlock : inSolutionSet.getSolutionBlocks().values()) {
      if (inSolutionBlock.getSolutionCount() == 0) {
        //there might be no solutions in this block, so we can continue
        continue;
      }

      List<GmVertexTable> vertexTables = inSolutionBlock.getVertexTables();
      List<GmEdgeTable> edgeTables = inSolutionBlock.getEdgeTables();
      // Only the tables that copySolutionPosInfo carries into the output form the prefix of the
      // new signature.
      List<GmVertexTable> copiedVertexTables = params.copySolutionPosInfo.getVertexTables(vertexTables);
      List<GmEdgeTable> copiedEdgeTables = params.copySolutionPosInfo.getEdgeTables(edgeTables);

      // The expanded vertex's table comes from each block's own signature, so different blocks may
      // follow different edge tables.
      GmVertexTable vertexTable = vertexTables.get(existingVertexPos);

      // only the edge tables that have this vertex table as source for this direction are considered
      Set<GmEdgeTable> potentialEdgeTables = vertexTable.getEdgeTablesWhereSourceForDirection(direction);
      for (GmEdgeTable edgeTable : potentialEdgeTables) {
        addProcessingLoopIfNeighborsCouldMatch(
            direction, partialSolutions, matcherMap, forEachLoops, inSolutionBlock,
            copiedVertexTables, copiedEdgeTables, vertexTable, edgeTable
        );
      }
    }
    //dispatch the built up number of For loop
    dispatchAllForEachLongLoops(forEachLoops);
  }

  /**
   * Sets up the match of one input block over one edge table, returning early when the matcher or
   * the prepared filter can never accept. It then either runs the match now (sub-query) or queues
   * a parallel loop.
   */
  private void addProcessingLoopIfNeighborsCouldMatch(
      Direction direction,
      PartialSolutions partialSolutions,
      Map<GmEdgeTable, NeighborMatcher> matcherMap,
      List<ForEachLongWithState<?>> forEachLoops,
      SolutionBlock inSolutionBlock,
      List<GmVertexTable> copiedVertexTables,
      List<GmEdgeTable> copiedEdgeTables,
      GmVertexTable vertexTable,
      GmEdgeTable edgeTable
  ) {
    // The table at the other end of the edge for this direction; neighbor ids from nodeIdx index
    // into it.
    GmVertexTable neighborTable = edgeTable.getDestinationTableForDirection(direction);
    // May be null, which evaluateFilters treats as no matcher constraint.
    NeighborMatcher matcher = matcherMap.get(edgeTable);
    if (neverMatches(matcher)) {
      // the matcher accepts no neighbours of vertexTable over edgeTable
      // therefore there's nothing we need to consider
      return;
    }

    // dynamically create a filter context for this filter and bind this operator's filter to it
    PrepareContextOverSolutionBlock prepareContext = new PrepareContextOverSolutionBlock(
        subMatchCtx, inSolutionBlock, neighborTable, edgeTable
    );
    // The filter is bound to this block, neighbor table and edge table, so one that is
    // constant-false for this combination is caught before any adjacency is scanned.
    FilterNode filterNode = OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);
    if (OperatorHelpers.neverMatches(filterNode)) {
      // there is a filter for this neighbour that definitely doesn't accept any neighbours
      // therefore there's nothing we need to consider
      return;
    }

    // Null when caching is off; neighborMatchLoop then never takes the cache path.
    MatchedResultCache resultCache = getResultCache(vertexTable, edgeTable, neighborTable, resultCaches);
    // CSR layout: begin bounds each vertex's edge range, nodeIdx gives the neighbor at each edge
    // index, and edgeIdGetter maps the same index to an edge id.
    LongArray begin = edgeTable.getBeginForDirection(direction);
    IntArray nodeIdx = edgeTable.getNodeIdxForDirection(direction);
    GmGraph.EdgeIdGetter edgeIdGetter = edgeTable.getEdgeIdGetter(direction);

    // The output signature is the copied tables expanded with this edge table and neighbor table
    // when they are stored, so each pair may write to a distinct output block.
    List<GmEdgeTable> newBlockEdgeTables =
        getExpandedEdgeTableSignatureList(copiedEdgeTables, edgeTable, storeEdge);
    List<GmVertexTable> newBlockVertexTables =
        getExpandedVertexTableSignatureList(copiedVertexTables, neighborTable, storeVertex);
    SolutionBlockSignature newSignature = new SolutionBlockSignature(newBlockVertexTables, newBlockEdgeTables);
    // These indices let the filter context bind the candidate neighbor and edge to the right
    // tables.
    int vertexTableId = subMatchCtx.getVertexTableIndex(neighborTable);
    int edgeTableId = subMatchCtx.getEdgeTableIndex(edgeTable);

    // Sub-queries run at once on the calling thread; otherwise a loop is queued for
    // dispatchAllForEachLongLoops.
    if (subMatchCtx.isSubQuery()) {
      performSingleThreadedNeighborMatch(
          partialSolutions,
          inSolutionBlock, edgeTable, neighborTable, matcher, filterNode,
          resultCache, begin, nodeIdx, edgeIdGetter, newSignature,
          vertexTableId, edgeTableId
      );
    } else {
      forEachLoops.add(
          getNeighborMatchForEachLoopForEdgeTable(
              partialSolutions,
              inSolutionBlock, edgeTable, neighborTable, matcher, filterNode,
              resultCache, begin, nodeIdx, edgeIdGetter, newSignature,
              vertexTableId, edgeTableId
          )
      );
    }
  }

  /**
   * A plain get serves the common case cheaply. computeIfAbsent then makes sure concurrent threads
   * share a single cache for a triple, and only that cache is created and, in parallel mode,
   * registered with the context.
   */
  private MatchedResultCache getResultCache(
      GmVertexTable vertexTable,
      GmEdgeTable edgeTable,
      GmVertexTable neighborTable,
      Map<Triple<GmVertexTable, GmEdgeTable, GmVertexTable>, MatchedResultCache> resultCacheSecondMap
  ) {
    if (useCache) {
      Triple<GmVertexTable, GmEdgeTable, GmVertexTable> triple =
          Triple.of(vertexTable, edgeTable, neighborTable);
      MatchedResultCache result = resultCacheSecondMap.get(triple);
      if (result != null) {
        return result;
      }

      return resultCacheSecondMap.computeIfAbsent(triple, (table) -> {
        MatchedResultCache cache = new MatchedResultCache(cacheVertex, storeEdge,
            subMatchCtx.getArrayFactory(), subMatchCtx.getRuntimeConfig());
        if (!accessedBySingleThread) {
          subMatchCtx.registerMatchedResultCache(cache);
        }
        return cache;
      });
    }
    return null;
  }

  private ForEachLongWithState<?> getNeighborMatchForEachLoopForEdgeTable(
      PartialSolutions partialSolutions,
      SolutionBlock inSolutionBlock,
      GmEdgeTable edgeTable,
      GmVertexTable neighborTable,
      NeighborMatcher matcher,
      FilterNode filterNode,
      MatchedResultCache resultCache,
      LongArray begin, IntArray nodeIndex, GmGraph.EdgeIdGetter edgeIdGetter,
      SolutionBlockSignature newSignature,
      int vertexTableId, int edgeTableId
  ) {
    // Iterates over solution indices 0 to solutionCount-1. Each worker gets its state from
    // threadInitInternal, handles ranges in doSegmentInternal and cleans up in threadEndInternal.
    return new ForEachLongWithStateForSubgraphMatch<NeighborMatchThreadState>(
        inSolutionBlock.getSolutionCount(), subMatchCtx
    ) {
      @Override
      public NeighborMatchThreadState threadInitInternal() {
        // Each thread writes into its own output set, which mergePartialSolution combines in
        // consume.
        SolutionSet threadLocalSolutionSet = partialSolutions.allocateOutSolutionsSet();
        SolutionBlock threadLocalSolutionBlock =
            threadLocalSolutionSet.getOrCreateSolutionBlock(newSignature);
        EvaluationContextOverSolutionBlock threadLocalFilterEvalCtx = EvaluationContextOverSolutionBlock.get(
            subMatchCtx,
            inSolutionBlock,
            unpreparedFilterNode,
            vertexTableId,
            edgeTableId,
            -1
        );
        // The decoder keeps the current vertex between setVertex and the range calls, so it must
        // not be shared between threads.
        final CsrBeginDecoder decoder = CsrBeginDecoder.getDecoder(begin);
        return new NeighborMatchThreadState(
            threadLocalSolutionSet,
            threadLocalSolutionBlock,
            threadLocalFilterEvalCtx,
            decoder
        );
      }

      @Override
      public void doSegmentInternal(long from, long to, NeighborMatchThreadState threadState) {
        neighborMatchLoop(inSolutionBlock, resultCache, matcher, filterNode,
            nodeIndex, edgeIdGetter, from, to, neighborTable, edgeTable,
            threadState);
      }

      @Override
      public void threadEndInternal(NeighborMatchThreadState threadState) {
        SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
        SolutionSet localOutSolutionSet = threadState.localOutSolutionSet;
        // Only this thread's block can have been written, so only it needs the emptiness check.
        localOutSolutionSet.removeBlockIfEmpty(localOutSolutionBlock);
      }
    };
  }

  /**
   * Runs the neighbor match over all solutions of the block on the calling thread; used for sub-query execution.
   */
  private void performSingleThreadedNeighborMatch(
      PartialSolutions partialSolutions,
      SolutionBlock inSolutionBlock,
      GmEdgeTable edgeTable,
      GmVertexTable neighborTable,
      NeighborMatcher matcher,
      FilterNode filterNode,
      MatchedResultCache resultCache,
      LongArray begin, IntArray idx, GmGraph.EdgeIdGetter edgeIdGetter,
      SolutionBlockSignature newSignature,
      int vertexTableId, int edgeTableId
  ) {
    // Same setup as threadInitInternal, but with a single state covering every solution of the
    // block.
    SolutionSet outSolutionSet = partialSolutions.allocateOutSolutionsSet();
    SolutionBlock outSolutionBlock = outSolutionSet.getOrCreateSolutionBlock(newSignature);
    EvaluationContextOverSolutionBlock filterEvalContext = EvaluationContextOverSolutionBlock.get(
        subMatchCtx,
        inSolutionBlock,
        unpreparedFilterNode,
        vertexTableId,
        edgeTableId,
        -1
    );
    final CsrBeginDecoder decoder = CsrBeginDecoder.getDecoder(begin);
    NeighborMatchThreadState threadState = new NeighborMatchThreadState(
        outSolutionSet, outSolutionBlock, filterEvalContext, decoder
    );
    long solutionCount = inSolutionBlock.getSolutionCount();

    neighborMatchLoop(inSolutionBlock, resultCache, matcher, filterNode, idx, edgeIdGetter, 0,
        solutionCount, neighborTable, edgeTable, threadState);

    // Only checking the local solution block will be adequate here as it is the only solution block we
    // inserted into.
    outSolutionSet.removeBlockIfEmpty(outSolutionBlock);
  }

  /**
   * For each solution index in the range it reads the expanded vertex, decodes its edge range and
   * skips it when it has no edges. It picks the cached path by degree; e.g. with a threshold of
   * 1000 and range 500 to 1700, the degree is 1200 and the cache is used.
   */
  private void neighborMatchLoop(
      SolutionBlock inSolutionBlock,
      MatchedResultCache resultCache,
      NeighborMatcher matcher,
      FilterNode filterNode,
      IntArray nodeIndex,
      GmGraph.EdgeIdGetter edgeIdGetter,
      long from, long to,
      GmVertexTable neighborTable,
      GmEdgeTable edgeTable,
      NeighborMatchThreadState threadState
  ) {
    SolutionBlock localOutSolutionBlock = threadState.localOutSolutionBlock;
    EvaluationContextOverSolutionBlock filterEvalCtx = threadState.evaluationCtx;
    CsrBeginDecoder decoder = threadState.decoder;

    for (long i = from; i < to; i++) {
      // The solution index i doubles as the solutionPos passed on, tying each output to its source
      // solution.
      int node = inSolutionBlock.getNodeSolution(i, existingVertexPos);
      decoder.setVertex(node);
      if (!decoder.hasEdges()) {
        continue;
      }
      decoder.decodeEdgeRange();
      long nbrStart = decoder.getEdgeIdxBegin();
      long nbrEnd = decoder.getEdgeIdxEnd();
      long degree = nbrEnd - nbrStart;
      if (useCache && degree >= supernodeCacheThreshold) {
        findNeighborWithCache(inSolutionBlock, localOutSolutionBlock, resultCache,
            matcher, filterNode, filterEvalCtx,
            nodeIndex, edgeIdGetter, i, neighborTable, node, edgeTable, nbrStart, nbrEnd);
      } else {
        findNeighborWithoutCache(inSolutionBlock, localOutSolutionBlock,
            matcher, filterNode, filterEvalCtx,
            nodeIndex, edgeIdGetter, i, neighborTable, edgeTable, nbrStart, nbrEnd);
      }
    }
  }

  /**
   * Each accepted neighbor appends a copy of the input solution, then fills the extra node and
   * edge slots that nodeSolutionSize and edgeSolutionSize reserve. Duplicate edges to the same
   * neighbor each yield a separate solution.
   */
  private void findNeighborWithoutCache(
      SolutionBlock inSolutionBlock,
      SolutionBlock localOutSolutionsSet,
      NeighborMatcher matcher,
      FilterNode filterNode,
      EvaluationContextOverSolutionBlock filterEvalCtx,
      IntArray nodeIndex,
      GmGraph.EdgeIdGetter edgeIdGetter,
      long solutionPos,
      GmVertexTable neighborTable,
      GmEdgeTable edgeTable,
      long nbrStart,
      long nbrEnd
  ) {
    for (long idx = nbrStart; idx < nbrEnd; idx++) {
      int nbrNode = nodeIndex.get(idx);
      long edgeId = edgeIdGetter.getEdgeId(idx);
      if (evaluateFilters(matcher, filterNode, filterEvalCtx, inSolutionBlock, solutionPos,
          edgeTable, edgeId, neighborTable, nbrNode)
          && checkInjectiveConstraint(inSolutionBlock, solutionPos, neighborTable, nbrNode)) {
        inSolutionBlock.addSolution(localOutSolutionsSet, solutionPos, copySolutionPosInfo);
        if (storeVertex) {
          localOutSolutionsSet.addNode(nbrNode);
        }
        if (storeEdge) {
          localOutSolutionsSet.addEdge(edgeId);
        }
      }
    }
  }

  /**
   * On a cache hit the adjacency scan is skipped and the stored matches are replayed for this
   * solution. On a miss it scans, emits like findNeighborWithoutCache, and records every neighbor
   * that passes evaluateFilters, whether or not it passes the injective check for this particular
   * solution.
   */
  private void findNeighborWithCache(
      SolutionBlock inSolutionBlock,
      SolutionBlock localOutSolutionBlock,
      MatchedResultCache resultCache,
      NeighborMatcher matcher,
      FilterNode filterNode,
      EvaluationContextOverSolutionBlock filterEvalCtx,
      IntArray nodeIndex,
      GmGraph.EdgeIdGetter edgeIdGetter,
      long solutionPos,
      GmVertexTable neighborTable,
      int node,
      GmEdgeTable edgeTable,
      long nbrStart,
      long nbrEnd
  ) {
    if (resultCache.isCached(node)) {
      // skip search and go straight to cache
      resultCache.consume(neighborTable, node, inSolutionBlock, solutionPos,
          localOutSolutionBlock, copySolutionPosInfo, patternMatchingSemantic, storeVertex);
      return;
    }
    // initialize the number of matched neighbors and list of matches
    int numNbrsMatched = 0;
    // Lists are allocated only for what the cache keeps, matching the flags the cache was built
    // with.
    IntArrayList matchedVertices = cacheVertex ? new IntArrayList() : null;
    LongArrayList matchedEdges = storeEdge ? new LongArrayList() : null;
    for (long idx = nbrStart; idx < nbrEnd; idx++) {
      int nbrNode = nodeIndex.get(idx);
      long edgeId = edgeIdGetter.getEdgeId(idx);
      if (evaluateFilters(matcher, filterNode, filterEvalCtx, inSolutionBlock, solutionPos,
          edgeTable, edgeId, neighborTable, nbrNode)) {
        if (checkInjectiveConstraint(inSolutionBlock, solutionPos, neighborTable, nbrNode)) {
          inSolutionBlock.addSolution(localOutSolutionBlock, solutionPos, copySolutionPosInfo);
          if (storeVertex) {
            localOutSolutionBlock.addNode(nbrNode);
          }
          if (storeEdge) {
            localOutSolutionBlock.addEdge(edgeId);
          }
        }

        // track the number of matched neighbors and the matches themselves
        numNbrsMatched++;
        // matchedVertices is non-null exactly when cacheVertex is set, so this guard keeps the add
        // safe.
        if (cacheVertex) {
          matchedVertices.add(nbrNode);
        }
        if (storeEdge) {
          matchedEdges.add(edgeId);
        }
      }
    }
    // cache the number of matched neighbors and matches for reuse
    resultCache.cacheResults(node, numNbrsMatched, matchedVertices, matchedEdges);
  }

  /**
   * Homomorphism accepts every neighbor; isomorphism rejects a neighbor already present in this
   * solution, e.g. solution (5, 8) rejects neighbor 8. Any other semantic value returns false.
   */
  private boolean checkInjectiveConstraint(SolutionBlock inSolutionSet, long solutionPos,
      GmVertexTable neighborTable, int vertexId) {
    return patternMatchingSemantic == HOMOMORPHISM ||
               (patternMatchingSemantic == ISOMORPHISM && !inSolutionSet
                   .isNodeInSolution(solutionPos, neighborTable, vertexId));
  }

  private boolean neverMatches(NeighborMatcher matcher) {
    // Only this matcher type is recognized as never matching; null and other matchers go on to the
    // scan.
    if (matcher instanceof MatcherFactory.AlwaysFalseMatcher) {
      return true;
    }

    return false;
  }

  /**
   * Returns false at the first failing check, in the order matcher, filter, all-different
   * vertices, then all-different edges; a null matcher, filter or constraint is skipped.
   */
  private boolean evaluateFilters(
      NeighborMatcher matcher,
      FilterNode filterNode,
      EvaluationContextOverSolutionBlock filterEvalCtx,
      SolutionBlock solutionSet, long solutionPosition,
      GmEdgeTable edgeTable, long edgeId,
      GmVertexTable neighborTable, int nodeId) {

    if (matcher != null && !matcher.match(nodeId, edgeId)) {
      return false;
    }

    if (filterNode != null) {
      // The context is reused for every candidate on a thread, so solution, node and edge must be
      // rebound before each evaluation.
      filterEvalCtx.setSolution(solutionPosition);
      filterEvalCtx.setNodeId(nodeId);
      filterEvalCtx.setEdgeId(edgeId);
      if (!filterNode.matches(filterEvalCtx)) {
        return false;
      }
    }

    if (allDifferentVertices != null &&
            !allDifferentVertices.evaluate(solutionSet, solutionPosition, neighborTable, nodeId)) {
      return false;
    }

    if (allDifferentEdges != null &&
            !allDifferentEdges.evaluate(solutionSet, solutionPosition, edgeTable, edgeId)) {
      return false;
    }

    return true;
  }

}
