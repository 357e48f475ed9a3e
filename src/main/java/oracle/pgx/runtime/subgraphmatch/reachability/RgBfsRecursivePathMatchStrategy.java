/*
 * Extends each input solution along a variable-length path of minHops to maxHops hops by running a
 * breadth-first search over a cached reachability graph (RG), and writes every matching end vertex
 * into output solution blocks. consume keeps only the input solutions whose start vertex exists in
 * the RG and scales the supernode threshold. It then builds one parallel loop per input block, and
 * each task in a loop handles a batch of 64 solutions through singleBfsBasedSolution. A start
 * vertex whose RG out-degree exceeds the threshold has its first search's matches stored in shared
 * MatchedResultCache instances, and later solutions with that vertex replay the cache. Each search
 * first expands minHops hops without checking, then checks every newly reached vertex against key,
 * label and filter matchers, using per-table visited bitsets that are cleared lazily between
 * searches.
 */
package oracle.pgx.runtime.subgraphmatch.reachability;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import oracle.pgx.common.Pair;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.ForEachLongWithStateForSubgraphMatch;
import oracle.pgx.runtime.subgraphmatch.MatchedResultCache;
import oracle.pgx.runtime.subgraphmatch.MatcherFactory;
import oracle.pgx.runtime.subgraphmatch.NodeMatcher;
import oracle.pgx.runtime.subgraphmatch.OperatorHelpers;
import oracle.pgx.runtime.subgraphmatch.OperatorParams;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.SubgraphMatchFilterPrepareContext;
import oracle.pgx.runtime.subgraphmatch.index.CachedReachabilityGraph;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigLongList;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Strategy that uses RG for BFS search to find edges between src and dst solution elements. Also uses supernode
 * optimization (if enabled).
 */
public class RgBfsRecursivePathMatchStrategy extends RecursivePathMatchStrategy {
  /**
   * Number of valid solutions per parallel task; consume rounds the task count up, e.g. 130 valid
   * solutions give 130 / 64 = 2 plus 1 for the remainder, so 3 tasks, the last covering solutions
   * 128 and 129.
   */
  private static final int BATCH_SIZE = 64;

  /**
   * When set, consume reserves one extra edge column in the output solutions on top of the copied
   * edge columns.
   */
  private final boolean storeEdge;
  private final GmGraph graph;
  /**
   * Forced to false for undirected graphs in the constructor; when true, every BFS step walks
   * incoming edges instead of outgoing ones.
   */
  private final boolean isReversed;
  /**
   * True when the reached vertex is stored or the semantic is isomorphism; passed to each
   * supernode cache and each candidate check, and decides whether matched vertex ids are collected
   * or only counted.
   */
  private final boolean cacheVertex;
  private final boolean tryUseSuperNodeCache;
  /**
   * Per external start table, maps each RG supernode id that has had a caching attempt to whether
   * every result was cached; an absent key means no attempt yet. It is a concurrent map because
   * tasks on different threads read and write it.
   */
  private final Map<GmVertexTable, ConcurrentHashMap<Integer, Boolean>> cachedSuperNodesMap;
  /**
   * Supernode result caches keyed first by the start vertex's external table and then by the
   * external table of the matched vertices; the constructor fills one cache for every ordered pair
   * of graph vertex tables.
   */
  private final Map<GmVertexTable, Map<GmVertexTable, MatchedResultCache>> superNodeCaches;
  /**
   * True outside subqueries; only then does consume close all supernode caches after its loops
   * finish.
   */
  private final boolean accessedBySingleThread;

  /**
   * @param existingVertexPos
   *          the known vertex position in the in solution block
   * @param dstVertexSlot
   *          the new vertex slot
   * @param storeEdge
   *          if the match store edge
   * @param isReversed
   *          if search is done reverse
   * @param vertexLabelMatcherMap
   *          vertex label matchers
   * @param vertexKeyMatcherMap
   *          vertex key matchers
   */
  public RgBfsRecursivePathMatchStrategy(
      OperatorParams params,
      int existingVertexPos,
      OperatorParams.VertexParams vertexParams, Integer dstVertexSlot,
      boolean storeEdge,
      boolean isReversed,
      Map<GmVertexTable, NodeMatcher> vertexLabelMatcherMap,
      Map<GmVertexTable, NodeMatcher> vertexKeyMatcherMap,
      long minHops, long maxHops,
      boolean tryUseSuperNodeCache) {
    super(params, existingVertexPos, vertexParams, dstVertexSlot,
        vertexLabelMatcherMap, vertexKeyMatcherMap,
        minHops, maxHops);
    this.storeEdge = storeEdge;
    this.graph = subMatchCtx.getGraph();
    // Direction only matters for directed graphs, so undirected graphs always search in the
    // outgoing direction.
    this.isReversed = graph.isDirected() ? isReversed : false;
    // Matched vertex ids have to be kept when they are written to the output or when isomorphism
    // needs them for checks; otherwise a count is enough.
    this.cacheVertex = storeVertex || patternMatchingSemantic == PatternMatchingSemantic.ISOMORPHISM;
    this.tryUseSuperNodeCache = tryUseSuperNodeCache;
    this.cachedSuperNodesMap = new HashMap<>();
    this.superNodeCaches = new HashMap<>();
    for (GmVertexTable fromTable : graph.getVertexTables()) {
      Map<GmVertexTable, MatchedResultCache> caches = new HashMap<>();
      for (GmVertexTable toTable : graph.getVertexTables()) {
        MatchedResultCache superNodeCache = new MatchedResultCache(
            this.cacheVertex,
            false,
            subMatchCtx.getArrayFactory(),
            subMatchCtx.getRuntimeConfig()
        );
        subMatchCtx.registerMatchedResultCache(superNodeCache);
        caches.put(toTable, superNodeCache);
      }
      cachedSuperNodesMap.put(fromTable, new ConcurrentHashMap<>());
      superNodeCaches.put(fromTable, caches);
    }
    // In a subquery the caches are left open when consume ends.
    this.accessedBySingleThread = !subMatchCtx.isSubQuery();
  }

  /**
   * Per-worker state built by threadInitInternal: the worker's own output set, a filter evaluation
   * context and a reusable buffer of supernode indexes that threadEndInternal closes.
   */
  private static final class RecursivePathMatchThreadState {
    final SolutionSet localOutSolutionSet;
    final EvaluationContextOverSolutionBlock evaluationCtx;
    /**
     * Stays null until a segment runs with the supernode cache enabled, then grows only when a
     * longer segment needs more room.
     */
    LongArray superNodesArray;

    RecursivePathMatchThreadState(SolutionSet localOutSolutionSet,
        EvaluationContextOverSolutionBlock evaluationCtx) {
      this.localOutSolutionSet = localOutSolutionSet;
      this.evaluationCtx = evaluationCtx;
    }
  }

  /**
   * Process recursive path matching. The strategy is to use the cached RG to do bfs and do analysis to find which
   * path match candidate is a solution.
   *
   * @param cachedRG
   *          the current cached RG in the context
   * @param partialSolutions
   *          part of solutions get from previous matching process
   */
  public PartialSolutions consume(CachedReachabilityGraph cachedRG, PartialSolutions partialSolutions) {
    // One extra vertex column is added to the copied vertex columns when the reached vertex is
    // stored.
    int nodeSolutionSize = copySolutionPosInfo.getNumVertices() + (storeVertex ? 1 : 0);
    int edgeSolutionSize = copySolutionPosInfo.getNumEdges() + (storeEdge ? 1 : 0);
    partialSolutions.prepareSolutions(nodeSolutionSize, edgeSolutionSize);

    SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
    // super node threshold to be used by matcher
    long thresholdValue = subMatchCtx.getRuntimeConfig().getPatternMatchingSupernodeCacheThreshold().intValue();

    // find avg degree of original graph
    double avgDegree1 = getAvgDegree(graph);

    // find avg degree of rg graph
    double avgDegree2 = getAvgDegree(cachedRG.getGraph());

    // Scale our threshold based on ratio of graph vs rg average degrees
    if (avgDegree1 != 0d) {
      // E.g. a base threshold of 1000 with an original average degree of 10 and an RG average
      // degree of 30 becomes 1000 * 3 = 3000; the cast truncates any fraction, and a graph with no
      // nodes leaves the base unchanged.
      thresholdValue = (long) (thresholdValue * (avgDegree2 / avgDegree1));
    }

    SolutionSet outSolutionSet = partialSolutions.allocateOutSolutionsSet();
    List<ThreadPool.ForEachLongWithState<?>> forEachLoops = new ArrayList<>();
    // valid solutions of input, where source id is in cachedRG graph
    List<BigLongList> validSolutionsList = new ArrayList<>();
    // Each input block gets its own filtered solution list and its own loop; the loops are only
    // collected here and all run together after this loop.
    for (SolutionBlock inSolutionBlock : inSolutionSet.getSolutionBlocks().values()) {
      List<GmVertexTable> copiedVertexTables =
          copySolutionPosInfo.getVertexTables(inSolutionBlock.getVertexTables());
      List<GmEdgeTable> copiedEdgeTables = copySolutionPosInfo.getEdgeTables(inSolutionBlock.getEdgeTables());
      // Table of the vertex the paths start from in this input block.
      GmVertexTable oldTable = inSolutionBlock.getVertexTables().get(existingVertexPos);

      List<GmVertexTable> vertexTables =
          OperatorHelpers.getExpandedVertexTableSignatureList(
              copiedVertexTables, oldTable, storeVertex);

      SolutionBlockSignature blockSignature = new SolutionBlockSignature(vertexTables, copiedEdgeTables);

      SolutionBlock outSolutionBlock = outSolutionSet.getOrCreateSolutionBlock(blockSignature);
      // Keeps only the ids of solutions whose start vertex is present in the RG; the list must
      // stay open until every loop has run, so it is closed after dispatch.
      final BigLongList validSolutions = filterValidSolutions(cachedRG, inSolutionBlock, outSolutionBlock);
      validSolutionsList.add(validSolutions);
      // The task count below is the ceiling of this count divided by BATCH_SIZE, so an empty list
      // yields zero tasks.
      long numberOfCheckingVertices = validSolutions.size();
      final long totalNumberOfTask = numberOfCheckingVertices / BATCH_SIZE
          + (numberOfCheckingVertices % BATCH_SIZE == 0 ? 0 : 1);
      long taskPerThread = 1;
      forEachLoops.add(getRgBfsForEachLoop(
          partialSolutions,
          inSolutionBlock,
          validSolutions,
          numberOfCheckingVertices,
          totalNumberOfTask,
          taskPerThread,
          tryUseSuperNodeCache,
          thresholdValue,
          cachedRG
      ));
    }
    // Runs every block's loop; the valid solution lists and the supernode caches are read by the
    // tasks and must not be closed before this returns.
    dispatchAllForEachLongLoops(forEachLoops);

    // Drops output blocks that received no rows.
    outSolutionSet.removeEmptyBlocks();

    for (BigLongList validSolutions : validSolutionsList) {
      AutoCloseableHelper.closeAll(validSolutions);
    }
    // The caches are closed only for top-level queries; in a subquery they, and the recorded
    // caching outcomes in cachedSuperNodesMap, stay in place.
    if (accessedBySingleThread) {
      for (Map<GmVertexTable, MatchedResultCache> caches : superNodeCaches.values()) {
        for (MatchedResultCache resultCache : caches.values()) {
          resultCache.close();
        }
      }
    }
    partialSolutions.mergeSolutions();
    return partialSolutions;
  }

  private ThreadPool.ForEachLongWithState<?> getRgBfsForEachLoop(
      PartialSolutions partialSolutions,
      SolutionBlock inSolutionBlock,
      BigLongList validSolutions,
      long numberOfCheckingVertices,
      long totalNumberOfTask,
      long taskPerThread,
      boolean useSupernodeCache,
      long superNodeThreshold,
      CachedReachabilityGraph finalCachedRG) {
    // Each task index stands for one batch of BATCH_SIZE valid solutions of this block.
    return new ForEachLongWithStateForSubgraphMatch<RecursivePathMatchThreadState>(
        totalNumberOfTask, subMatchCtx, taskPerThread) {
      @Override
      public RecursivePathMatchThreadState threadInitInternal() {
        // Every worker writes into its own output set, so concurrent tasks never add rows to the
        // same blocks.
        SolutionSet threadLocalSolutionSet = partialSolutions.allocateOutSolutionsSet();
        EvaluationContextOverSolutionBlock threadLocalFilterEvalCtx =
            EvaluationContextOverSolutionBlock.get(subMatchCtx, inSolutionBlock, unpreparedFilterNode);
        return new RecursivePathMatchThreadState(threadLocalSolutionSet, threadLocalFilterEvalCtx);
      }

      @Override
      public void doSegmentInternal(long taskBegin, long taskEnd, RecursivePathMatchThreadState threadState)
        throws InterruptedException {
        // Maps the task range to a range in validSolutions; e.g. tasks 2 to 3 with 130 solutions
        // give 128 up to min(192, 130) = 130, and the last batch is clipped to the list size.
        long vertexBegin = taskBegin * BATCH_SIZE;
        long vertexEnd = Math.min(taskEnd * BATCH_SIZE, numberOfCheckingVertices);
        final SolutionSet localOutSolutionSet = threadState.localOutSolutionSet;

        long length = vertexEnd - vertexBegin;
        // Returns null or an unchanged buffer when the cache is off; singleBfsBasedSolution writes
        // into it only when the cache is on.
        LongArray superNodesArray = getFittingSuperNodesArray(threadState, length);
        singleBfsBasedSolution(
            superNodesArray,
            finalCachedRG,
            vertexBegin,
            vertexEnd,
            localOutSolutionSet,
            inSolutionBlock,
            validSolutions,
            useSupernodeCache,
            superNodeThreshold
        );

        // Removes empty blocks from the worker's set after each segment.
        localOutSolutionSet.removeEmptyBlocks();
      }

      // Allocates on first use and reallocates only when the segment is longer than the current
      // buffer, closing the old one first; shorter segments reuse it.
      private LongArray getFittingSuperNodesArray(RecursivePathMatchThreadState threadState,
          long length) {
        LongArray superNodesArray = threadState.superNodesArray;
        if (useSupernodeCache) {
          if (superNodesArray == null) {
            threadState.superNodesArray = allocateSuperNodeArray(length);
          } else if (length > superNodesArray.length()) {
            superNodesArray.close();
            threadState.superNodesArray = allocateSuperNodeArray(length);
          }
          superNodesArray = threadState.superNodesArray;
        }
        return superNodesArray;
      }

      private LongArray allocateSuperNodeArray(long length) {
        // Rounding up keeps reallocations rare: a length of 40 allocates 64 entries and a length
        // of 64 allocates exactly 64.
        long pickedLength = nextPowerOfTwo(length);
        return subMatchCtx.getArrayFactory().allocateLongArray(pickedLength);
      }

      @Override
      public void threadEndInternal(RecursivePathMatchThreadState threadState) {
        // The buffer exists only if a segment ran with the supernode cache on.
        if (threadState.superNodesArray != null) {
          threadState.superNodesArray.close();
        }
      }
    };
  }

  /**
   * Long.highestOneBit keeps only the top set bit, e.g. 40 gives 32, and since 40 differs from 32
   * the result is 64; an exact power such as 64 is returned unchanged, and 0 maps to 0.
   */
  private long nextPowerOfTwo(long value) {
    long highestOneBit = Long.highestOneBit(value);
    if (value == highestOneBit) {
      return value;
    } else {
      return highestOneBit << 1;
    }
  }

  /**
   * Edges per node, with 0 for a graph without nodes so that the division never happens.
   */
  private double getAvgDegree(GmGraph g) {
    if (g.numNodes() == 0) {
      return 0;
    }
    return (double) g.numEdges() / g.numNodes();
  }

  /**
   * Per-RG-table state shared by every search in one worker segment: the matching external table,
   * a visited bitset indexed by RG vertex id, and the matchers and filter prepared for that table.
   * It is created lazily on first reach by getRgVertexTableContext.
   */
  final class RgVertexTableContext {
    public final GmVertexTable rgTable;
    public final GmVertexTable extTable;
    public final BitSet visitedVertices;
    /**
     * Set before each new search; getVisitedVertices clears the bitset on first access afterwards,
     * so a table the search never reaches is never cleared.
     */
    public boolean toClear = false;
    public final NodeMatcher vertexKeyMatcher;
    public final NodeMatcher vertexLabelMatcher;
    public final FilterNode preparedFilterNode;
    public final EvaluationContextOverSolutionBlock filterEvalCtx;
    /**
     * True when the key or label matcher always fails or the prepared filter never matches;
     * vertices of such a table are still traversed but never checked.
     */
    public final boolean neverMatches;

    public RgVertexTableContext(
        GmVertexTable rgTable,
        GmVertexTable extTable,
        BitSet visitedVertices,
        NodeMatcher vertexKeyMatcher,
        NodeMatcher vertexLabelMatcher,
        FilterNode preparedFilterNode,
        EvaluationContextOverSolutionBlock filterEvalCtx) {
      this.rgTable = rgTable;
      this.extTable = extTable;
      this.visitedVertices = visitedVertices;
      this.vertexKeyMatcher = vertexKeyMatcher;
      this.vertexLabelMatcher = vertexLabelMatcher;
      this.preparedFilterNode = preparedFilterNode;
      this.filterEvalCtx = filterEvalCtx;
      this.neverMatches = RgBfsRecursivePathMatchStrategy.neverMatches(vertexKeyMatcher, vertexLabelMatcher)
          || OperatorHelpers.neverMatches(preparedFilterNode);
    }
  }

  /**
   * Matchers are looked up by the external table, so a table with no entry in a matcher map gets a
   * null matcher; the filter is prepared against the input block and that external table.
   */
  private RgVertexTableContext getRgVertexTableContext(CachedReachabilityGraph cachedRG,
      SolutionBlock inSolutionBlock, GmVertexTable rgDeltaTable) {
    GmVertexTable extDeltaTable = convertInt2ExtTable(cachedRG, rgDeltaTable);
    // Sized to the RG table's vertex count because BFS marks RG vertex ids.
    BitSet visited = new BitSet(rgDeltaTable.numVertices());
    final NodeMatcher vertexKeyMatcher =
        vertexKeyMatcherMap.get(extDeltaTable);
    final NodeMatcher vertexLabelMatcher =
        vertexLabelMatcherMap.get(extDeltaTable);
    SubgraphMatchFilterPrepareContext prepareContext =
        new PrepareContextOverSolutionBlock(subMatchCtx, inSolutionBlock, extDeltaTable);
    FilterNode filterNode = OperatorHelpers.prepareFilterNodeAsMatcher(prepareContext, unpreparedFilterNode);
    // The evaluation context is tied to the table's index in the match context so the filter reads
    // properties of the right table.
    EvaluationContextOverSolutionBlock filterEvalCtx =
        new EvaluationContextOverSolutionBlock(subMatchCtx, inSolutionBlock)
            .setVertexTableId(subMatchCtx.getVertexTableIndex(extDeltaTable));
    return new RgVertexTableContext(rgDeltaTable,
        extDeltaTable, visited, vertexKeyMatcher, vertexLabelMatcher, filterNode, filterEvalCtx);
  }

  /**
   * Do the bfs for one solution. Try to use the cached RG result. It processes
   * batch of solutions assuming bigger parallelism.
   *
   * @param cachedRG                      the cached RG available
   * @param from                          the start id in valid solutions
   * @param to                            the end id in valid solutions
   * @param localOutSolutionsSet          the local out solution set for current thread
   * @param inSolutionBlock               the in solution block
   * @param validSolutions                the valid solutions where current dst in RG
   * @param useSuperNodeCache             if supernode cache used
   * @param superNodeThreshold            super node threshold for current iteration
   */
  private void singleBfsBasedSolution(LongArray cachedSuperNodesIndexArray, CachedReachabilityGraph cachedRG, long from, long to,
      SolutionSet localOutSolutionsSet, SolutionBlock inSolutionBlock, BigLongList validSolutions,
      boolean useSuperNodeCache, long superNodeThreshold) {
    GmVertexTable extVertexTable = inSolutionBlock.getVertexTables().get(existingVertexPos);
    // If the start table has no counterpart in the RG, nothing in this segment can be reached, so
    // the segment produces no output.
    GmVertexTable rgTable = convertExt2IntTable(cachedRG, extVertexTable);
    if (rgTable == null) {
      return;
    }
    List<GmVertexTable> copiedVertexTables = copySolutionPosInfo.getVertexTables(inSolutionBlock.getVertexTables());
    List<GmEdgeTable> copiedEdgeTables = copySolutionPosInfo.getEdgeTables(inSolutionBlock.getEdgeTables());
    // Contexts, and thus their visited bitsets and prepared filters, are reused by every search in
    // this segment; searches are kept apart by setting toClear before each one.
    Map<GmVertexTable, RgVertexTableContext> rgVertexTableContextMap = new HashMap<>();
    Function<GmVertexTable, SolutionBlock> outSolutionBlockGetter = extDeltaTable -> getExpandedSolutionBlock(
        localOutSolutionsSet, copiedVertexTables, copiedEdgeTables, extDeltaTable
    );
    // First pass handles only supernodes. One whose earlier caching succeeded is queued in
    // cachedSuperNodesIndexArray for replay; otherwise a BFS runs at once and, if no caching
    // attempt was made yet, its matches are collected and offered to the caches.
    if (useSuperNodeCache) {
      ConcurrentHashMap<Integer, Boolean> cachedSuperNodes = cachedSuperNodesMap.get(extVertexTable);
      Map<GmVertexTable, MatchedResultCache> caches = superNodeCaches.get(extVertexTable);
      long cachedSuperNodesCount = 0;
      for (long i = from; i < to; i++) {
        long solutionId = validSolutions.get(i);
        int extVertexId = inSolutionBlock.getNodeSolution(solutionId, existingVertexPos);
        int vertex = convertExt2IntVertexId(rgTable, extVertexId);
        // Strictly greater: a vertex whose out-degree equals the threshold is treated as an
        // ordinary vertex.
        boolean isSupernode = rgTable.outDegree(vertex) > superNodeThreshold;
        if (isSupernode) {
          Boolean superNodeCachingStatus = cachedSuperNodes.get(vertex);
          boolean alreadyAttemptedCacheGeneration = superNodeCachingStatus != null;
          boolean isSuperNodeCached = alreadyAttemptedCacheGeneration && superNodeCachingStatus;
          if (isSuperNodeCached) {
            cachedSuperNodesIndexArray.set(cachedSuperNodesCount++, i);
          } else {
            // Marks every visited bitset stale so this search starts with no vertex marked.
            rgVertexTableContextMap.forEach((t, c) -> c.toClear = true);
            // A failed earlier attempt is not retried; the search just writes its results
            // directly.
            if (alreadyAttemptedCacheGeneration) {
              findRgNeighborsWithBfs(cachedRG, inSolutionBlock, rgTable, rgVertexTableContextMap,
                  null,
                  outSolutionBlockGetter, solutionId, vertex);
            } else {
              // Fresh collector for this one search, holding per reached external table a list of
              // matched ids (only when cacheVertex) and a count.
              Map<GmVertexTable, Pair<IntArrayList, MutableInt>> matchedVerticesMap = new HashMap<>();
              Function<GmVertexTable, Pair<IntArrayList, MutableInt>> matchedVerticesMapInfoGetter = extDeltaTable -> getMatchedVerticesInfo(
                  matchedVerticesMap, extDeltaTable
              );
              findRgNeighborsWithBfs(cachedRG, inSolutionBlock, rgTable, rgVertexTableContextMap,
                  matchedVerticesMapInfoGetter,
                  outSolutionBlockGetter, solutionId, vertex);
              // Records the outcome so later solutions with this vertex, in any thread, either
              // replay the cache when true or run an uncached search when false.
              boolean allCached = tryCachingResults(caches, vertex, matchedVerticesMap);
              cachedSuperNodes.put(vertex, allCached);
            }
          }
        }
      }
      // Replay pass: for every target table, expands each queued solution whose vertex has results
      // in that table's cache into that table's output block. The buffer holds at most one index
      // per solution in the segment, which fits because it was sized to at least the segment
      // length.
      if (cachedSuperNodesCount > 0) {
        for (Map.Entry<GmVertexTable, MatchedResultCache> entry : caches.entrySet()) {
          GmVertexTable connectedOldTable = entry.getKey();
          MatchedResultCache resultCache = entry.getValue();
          SolutionBlock outSolutionBlock = getExpandedSolutionBlock(localOutSolutionsSet, copiedVertexTables,
              copiedEdgeTables, connectedOldTable);
          for (long s = 0; s < cachedSuperNodesCount; s++) {
            long i = cachedSuperNodesIndexArray.get(s);
            long solutionId = validSolutions.get(i);
            int extVertexId = inSolutionBlock.getNodeSolution(solutionId, existingVertexPos);
            int vertex = convertExt2IntVertexId(rgTable, extVertexId);
            // A vertex may have cached results for some target tables and none for others, so each
            // cache is asked separately.
            if (resultCache.isCached(vertex)) {
              resultCache.consume(connectedOldTable, vertex, inSolutionBlock, solutionId, outSolutionBlock,
                  copySolutionPosInfo, patternMatchingSemantic, storeVertex);
            }
          }
        }
      }
    }
    // Second pass runs a plain uncached BFS for every solution that is not a supernode; when the
    // cache is off, isSupernode is always false and every solution is handled here.
    for (long i = from; i < to; i++) {
      long solutionId = validSolutions.get(i);
      int extVertexId = inSolutionBlock.getNodeSolution(solutionId, existingVertexPos);
      int vertex = convertExt2IntVertexId(rgTable, extVertexId);
      boolean isSupernode = useSuperNodeCache && rgTable.outDegree(vertex) > superNodeThreshold;
      if (!isSupernode) {
        rgVertexTableContextMap.forEach((table, context) -> context.toClear = true);
        findRgNeighborsWithBfs(cachedRG, inSolutionBlock, rgTable, rgVertexTableContextMap,
            null,
            outSolutionBlockGetter, solutionId, vertex);
      }
    }
  }

  /**
   * Offers one supernode's collected matches to the cache of each reached target table and returns
   * false at the first refusal; an empty map returns true.
   */
  private boolean tryCachingResults(Map<GmVertexTable, MatchedResultCache> caches, int vertex,
      Map<GmVertexTable, Pair<IntArrayList, MutableInt>> matchedVerticesMap) {
    boolean allCached = true;
    for (Map.Entry<GmVertexTable, Pair<IntArrayList, MutableInt>> matchedVerticesInfoEntry: matchedVerticesMap.entrySet()) {
      GmVertexTable oldTargetTable = matchedVerticesInfoEntry.getKey();
      MatchedResultCache targetCache = caches.get(oldTargetTable);
      Pair<IntArrayList, MutableInt> matchedVerticesInfo = matchedVerticesInfoEntry.getValue();
      IntArrayList matchedVertices = matchedVerticesInfo.getFirst();
      MutableInt numMatchedVertices = matchedVerticesInfo.getSecond();
      boolean cached = targetCache.cacheResults(vertex, numMatchedVertices.getValue(), matchedVertices, null);
      if (!cached) {
        allCached = false;
        break;
      }
    }
    return allCached;
  }

  /**
   * Runs one search from an RG start vertex. For example, with minHops 2 and maxHops 3 it expands
   * two unchecked hops, checks the frontier reached after exactly two hops, then takes one checked
   * hop to three; with minHops 0 the start vertex itself is checked.
   */
  private void findRgNeighborsWithBfs(CachedReachabilityGraph cachedRG, SolutionBlock inSolutionBlock,
      GmVertexTable rgTable,
      Map<GmVertexTable, RgVertexTableContext> rgVertexTableContextMap,
      Function<GmVertexTable, Pair<IntArrayList, MutableInt>> matchedVerticesMapInfoGetter,
      Function<GmVertexTable, SolutionBlock> outSolutionBlockGetter, long solutionId, int vertex) {
    Direction direction = isReversed ? Direction.INCOMING : Direction.OUTGOING;
    Map<GmVertexTable, int[]> deltas = new HashMap<>();
    // The initial frontier holds only the start vertex, in the start vertex's RG table.
    int[] delta = deltas.computeIfAbsent(rgTable, t -> new int[1]);
    delta[0] = vertex;
    Map<GmVertexTable, IntSet> newDeltas = new HashMap<>();
    long hopCount = 0;
    // Stops early when a hop reaches nothing, leaving deltas empty so nothing is checked below.
    while (deltas.size() > 0 && hopCount < minHops) {
      hopCount++;
      doBfsStepWithoutCheckingVertices(direction, deltas, newDeltas);
      copyAndSwapDeltas(deltas, newDeltas);
    }
    // Removes the emptied hop sets of the unchecked phase; the checked phase collects its
    // frontiers in newDeltaLists instead.
    newDeltas.clear();
    checkCurrentverticesForMatches(cachedRG, inSolutionBlock, rgVertexTableContextMap,
        matchedVerticesMapInfoGetter, outSolutionBlockGetter, solutionId, deltas);
    // Checked hops collect neighbours in lists, since the visited bitsets already prevent
    // duplicates.
    Map<GmVertexTable, IntArrayList> newDeltaLists = new HashMap<>();
    while (deltas.size() > 0 && hopCount < maxHops) {
      hopCount++;
      doBfsStep(cachedRG, inSolutionBlock, rgVertexTableContextMap, matchedVerticesMapInfoGetter,
          outSolutionBlockGetter, solutionId, direction, deltas, newDeltaLists);
      copyAndSwapDeltaLists(deltas, newDeltaLists);
    }
  }

  /**
   * Checks every vertex of the frontier reached after minHops hops as a candidate end vertex and
   * marks it visited, so later checked hops never reach it again; tables that can never match are
   * only marked.
   */
  private void checkCurrentverticesForMatches(
      CachedReachabilityGraph cachedRG, SolutionBlock inSolutionBlock,
      Map<GmVertexTable, RgVertexTableContext> rgVertexTableContextMap,
      Function<GmVertexTable, Pair<IntArrayList, MutableInt>> matchedVerticesMapInfoGetter,
      Function<GmVertexTable, SolutionBlock> outSolutionBlockGetter, long solutionId,
      Map<GmVertexTable, int[]> deltas) {
    for (Map.Entry<GmVertexTable, int[]> deltaEntry: deltas.entrySet()) {
      GmVertexTable rgDeltaTable = deltaEntry.getKey();
      int[] delta = deltaEntry.getValue();
      RgVertexTableContext rgVertexTableContext = rgVertexTableContextMap.computeIfAbsent(
          rgDeltaTable, rg -> getRgVertexTableContext(cachedRG, inSolutionBlock, rg)
      );
      // Clears marks left by a previous search on first access within this search.
      BitSet visited = getVisitedVertices(rgVertexTableContext);
      if (rgVertexTableContext.neverMatches) {
        for (int dst: delta) {
          visited.set(dst);
        }
        continue;
      }
      GmVertexTable extDeltaTable = rgVertexTableContext.extTable;
      NodeMatcher vertexKeyMatcher = rgVertexTableContext.vertexKeyMatcher;
      NodeMatcher vertexLabelMatcher = rgVertexTableContext.vertexLabelMatcher;
      FilterNode filterNode = rgVertexTableContext.preparedFilterNode;
      EvaluationContextOverSolutionBlock filterEvalCtx = rgVertexTableContext.filterEvalCtx;
      SolutionBlock outSolutionBlock = null;
      if (outSolutionBlockGetter != null) {
        outSolutionBlock = outSolutionBlockGetter.apply(extDeltaTable);
      }
      IntArrayList matchedVertices = null;
      MutableInt numMatchedVertices = null;
      // A null getter means matches are not collected for caching, only written to the output
      // block.
      if (matchedVerticesMapInfoGetter != null) {
        Pair<IntArrayList, MutableInt> matchedVerticesInfo =
            matchedVerticesMapInfoGetter.apply(extDeltaTable);
        matchedVertices = matchedVerticesInfo.getFirst();
        numMatchedVertices = matchedVerticesInfo.getSecond();
      }
      for (int dst: delta) {
        visited.set(dst);
        int extDst = convertInt2ExtVertexId(rgDeltaTable, dst);
        checkExternalCandidateSolution(outSolutionBlock, inSolutionBlock, vertexKeyMatcher, vertexLabelMatcher,
            filterNode, filterEvalCtx, solutionId, extDeltaTable, extDst, matchedVertices, numMatchedVertices, cacheVertex);
      }
    }
  }

  /**
   * One checked hop: for each frontier table and each edge table leaving it in the search
   * direction, every neighbour not yet visited in the table at the other end is marked, added to
   * the next frontier and, unless that table cannot match, checked as a candidate.
   */
  private void doBfsStep(CachedReachabilityGraph cachedRG,
      SolutionBlock inSolutionBlock, Map<GmVertexTable, RgVertexTableContext> rgVertexTableContextMap,
      Function<GmVertexTable, Pair<IntArrayList, MutableInt>> matchedVerticesMapInfoGetter,
      Function<GmVertexTable, SolutionBlock> outSolutionBlockGetter, long solutionId,
      Direction direction, Map<GmVertexTable, int[]> deltas,
      Map<GmVertexTable, IntArrayList> newDeltaLists) {
    for (Map.Entry<GmVertexTable, int[]> deltaEntry: deltas.entrySet()) {
      GmVertexTable rgDeltaTable = deltaEntry.getKey();
      int[] delta = deltaEntry.getValue();
      Set<GmEdgeTable> rgEdgeTables = getEdgeTablesForDirection(direction, rgDeltaTable);
      for (GmEdgeTable rgEdgeTable: rgEdgeTables) {
        GmVertexTable rgOtherTable = getOtherEndTable(direction, rgEdgeTable);
        RgVertexTableContext rgVertexTableContext = rgVertexTableContextMap.computeIfAbsent(
            rgOtherTable, rg -> getRgVertexTableContext(cachedRG, inSolutionBlock, rg)
        );
        // One list per reached table, shared by every frontier table and edge table that leads to
        // it in this hop.
        IntArrayList newDeltaOtherTable = newDeltaLists.computeIfAbsent(rgOtherTable, t -> new IntArrayList());
        BitSet visitedOtherTable = getVisitedVertices(rgVertexTableContext);
        GmVertexTable extDeltaTable = rgVertexTableContext.extTable;
        IntArray vertexIdx = rgEdgeTable.getNodeIdxForDirection(direction);
        LongArray begin = rgEdgeTable.getBeginForDirection(direction);
        int extDeltaTableCtxId = subMatchCtx.getVertexTableIndex(extDeltaTable);
        // A reached table that differs from the table already recorded at dstVertexSlot in the
        // input block cannot produce a match, just like a table whose matchers never match; in
        // both cases the vertices are only expanded.
        boolean neverMatches =
            (dstVertexSlot != null &&
                ((extDeltaTableCtxId != inSolutionBlock.getVertexTableIds()[dstVertexSlot])))
            || rgVertexTableContext.neverMatches;
        if (neverMatches) {
          doBfsStepKnowingCannotMatch(delta, newDeltaOtherTable, visitedOtherTable, vertexIdx, begin);
        } else {
          NodeMatcher vertexKeyMatcher = rgVertexTableContext.vertexKeyMatcher;
          NodeMatcher vertexLabelMatcher = rgVertexTableContext.vertexLabelMatcher;
          FilterNode filterNode = rgVertexTableContext.preparedFilterNode;
          EvaluationContextOverSolutionBlock deltaFilterEvalCtx = rgVertexTableContext.filterEvalCtx;
          SolutionBlock outSolutionBlock = null;
          if (outSolutionBlockGetter != null) {
            outSolutionBlock = outSolutionBlockGetter.apply(extDeltaTable);
          }
          IntArrayList matchedVertices = null;
          MutableInt numMatchedVertices = null;
          if (matchedVerticesMapInfoGetter != null) {
            Pair<IntArrayList, MutableInt> matchedVerticesInfo =
                matchedVerticesMapInfoGetter.apply(extDeltaTable);
            matchedVertices = matchedVerticesInfo.getFirst();
            numMatchedVertices = matchedVerticesInfo.getSecond();
          }
          doBfsStepCheckingVertices(inSolutionBlock, solutionId, delta, rgOtherTable, newDeltaOtherTable,
              visitedOtherTable, extDeltaTable, vertexIdx, begin, vertexKeyMatcher, vertexLabelMatcher,
              filterNode, deltaFilterEvalCtx, outSolutionBlock, matchedVertices, numMatchedVertices);
        }
      }
    }
  }

  /**
   * Reads neighbours of src from positions begin[src] up to begin[src + 1] of vertexIdx, and marks
   * and queues each one not seen yet, without any candidate check.
   */
  private void doBfsStepKnowingCannotMatch(int[] delta, IntArrayList newDeltaOtherTable,
      BitSet visitedOtherTable, IntArray vertexIdx, LongArray begin) {
    for (int src: delta) {
      long nbrBegin = begin.get(src);
      long nbrEnd = begin.get(src + 1);
      for (long idx = nbrBegin; idx < nbrEnd; idx++) {
        int dst = vertexIdx.get(idx);
        if (!visitedOtherTable.get(dst)) {
          visitedOtherTable.set(dst);
          newDeltaOtherTable.add(dst);
        }
      }
    }
  }

  /**
   * Same traversal as doBfsStepKnowingCannotMatch, but each newly marked neighbour is translated
   * to its external id and checked as a candidate end vertex.
   */
  private void doBfsStepCheckingVertices(SolutionBlock inSolutionBlock, long solutionId, int[] delta, GmVertexTable rgOtherTable,
      IntArrayList newDeltaOtherTable, BitSet visitedOtherTable, GmVertexTable extDeltaTable,
      IntArray vertexIdx, LongArray begin, NodeMatcher vertexKeyMatcher, NodeMatcher vertexLabelMatcher,
      FilterNode filterNode, EvaluationContextOverSolutionBlock deltaFilterEvalCtx,
      SolutionBlock outSolutionBlock, IntArrayList matchedVertices, MutableInt numMatchedVertices) {
    for (int src: delta) {
      long nbrBegin = begin.get(src);
      long nbrEnd = begin.get(src + 1);
      for (long idx = nbrBegin; idx < nbrEnd; idx++) {
        int dst = vertexIdx.get(idx);
        if (!visitedOtherTable.get(dst)) {
          visitedOtherTable.set(dst);
          newDeltaOtherTable.add(dst);
          int extDst = convertInt2ExtVertexId(rgOtherTable, dst);
          checkExternalCandidateSolution(outSolutionBlock, inSolutionBlock, vertexKeyMatcher, vertexLabelMatcher,
              filterNode, deltaFilterEvalCtx, solutionId, extDeltaTable, extDst, matchedVertices,
              numMatchedVertices, cacheVertex);
        }
      }
    }
  }

  /**
   * Returns the collector of one external table, creating it on first use; the id list is null
   * unless cacheVertex, so otherwise only the count grows.
   */
  private Pair<IntArrayList, MutableInt> getMatchedVerticesInfo(
      Map<GmVertexTable, Pair<IntArrayList, MutableInt>> matchedVerticesMap,
      GmVertexTable extDeltaTable) {
    return matchedVerticesMap.computeIfAbsent(extDeltaTable, t ->
        new Pair<>(cacheVertex ? new IntArrayList() : null, new MutableInt(0)));
  }

  /**
   * Unchecked hop used before minHops is reached. It has no visited marking, so a vertex may come
   * back on a later hop, while the IntSet removes duplicates within one hop; this keeps vertices
   * reachable at exactly minHops hops in the frontier even if they were also reached earlier.
   */
  private void doBfsStepWithoutCheckingVertices(Direction direction, Map<GmVertexTable, int[]> deltas,
      Map<GmVertexTable, IntSet> newDeltas) {
    for (Map.Entry<GmVertexTable, int[]> deltaEntry: deltas.entrySet()) {
      GmVertexTable rgDeltaTable = deltaEntry.getKey();
      int[] delta = deltaEntry.getValue();
      Set<GmEdgeTable> rgEdgeTables = getEdgeTablesForDirection(direction, rgDeltaTable);
      for (GmEdgeTable rgEdgeTable: rgEdgeTables) {
        GmVertexTable rgOtherTable = getOtherEndTable(direction, rgEdgeTable);
        IntSet newDeltaOtherTable = newDeltas.computeIfAbsent(rgOtherTable,
            t -> new IntOpenHashSet());
        IntArray vertexIdx = rgEdgeTable.getNodeIdxForDirection(direction);
        LongArray begin = rgEdgeTable.getBeginForDirection(direction);
        for (int src: delta) {
          long nbrBegin = begin.get(src);
          long nbrEnd = begin.get(src + 1);
          for (long idx = nbrBegin; idx < nbrEnd; idx++) {
            int dst = vertexIdx.get(idx);
            newDeltaOtherTable.add(dst);
          }
        }
      }
    }
  }

  /**
   * Lazy reset: clears the bitset only when the table is first touched after a new search began.
   */
  private static BitSet getVisitedVertices(RgVertexTableContext tableContext) {
    if (tableContext.toClear) {
      tableContext.visitedVertices.clear();
      tableContext.toClear = false;
    }
    return tableContext.visitedVertices;
  }

  /**
   * Drops tables whose set came out empty, so the caller's deltas.size() > 0 test ends the search
   * once a hop reaches nothing; then turns each set into the next frontier array and clears it for
   * reuse.
   */
  private static void copyAndSwapDeltas(
      Map<GmVertexTable, int[]> deltas,
      Map<GmVertexTable, IntSet> newDeltas) {
    newDeltas.entrySet().removeIf(e -> e.getValue().isEmpty());
    deltas.clear();
    for (Map.Entry<GmVertexTable, IntSet> newDeltaEntry: newDeltas.entrySet()) {
      GmVertexTable table = newDeltaEntry.getKey();
      IntSet newDelta = newDeltaEntry.getValue();
      deltas.put(table, newDelta.toIntArray());
      newDelta.clear();
    }
  }

  /**
   * Same swap as copyAndSwapDeltas, for the list-based frontiers of the checked hops.
   */
  private static void copyAndSwapDeltaLists(
      Map<GmVertexTable, int[]> deltas,
      Map<GmVertexTable, IntArrayList> newDeltas) {
    newDeltas.entrySet().removeIf(e -> e.getValue().isEmpty());
    deltas.clear();
    for (Map.Entry<GmVertexTable, IntArrayList> newDeltaEntry: newDeltas.entrySet()) {
      GmVertexTable table = newDeltaEntry.getKey();
      IntArrayList newDelta = newDeltaEntry.getValue();
      deltas.put(table, newDelta.toIntArray());
      newDelta.clear();
    }
  }

  private Set<GmEdgeTable> getEdgeTablesForDirection(Direction direction, GmVertexTable rgDeltaTable) {
    return rgDeltaTable.getEdgeTablesWhereSourceForDirection(direction);
  }

  /**
   * A search over incoming edges walks each edge backwards, so it reaches the edge's source table;
   * otherwise it reaches the destination table.
   */
  private GmVertexTable getOtherEndTable(Direction direction, GmEdgeTable edgeTable) {
    GmVertexTable rgOtherTable;
    if (direction == Direction.INCOMING) {
      rgOtherTable = edgeTable.getSourceTable();
    } else {
      rgOtherTable = edgeTable.getDestinationTable();
    }
    return rgOtherTable;
  }

  /**
   * Only an AlwaysFalseMatcher instance counts; a null matcher is not one, so missing map entries
   * never mark a table as unmatchable here.
   */
  private static boolean neverMatches(
      NodeMatcher vertexKeyMatcher, NodeMatcher vertexLabelMatcher) {
    if (vertexKeyMatcher instanceof MatcherFactory.AlwaysFalseMatcher) {
      return true;
    }
    if (vertexLabelMatcher instanceof MatcherFactory.AlwaysFalseMatcher) {
      return true;
    }
    return false;
  }
}
