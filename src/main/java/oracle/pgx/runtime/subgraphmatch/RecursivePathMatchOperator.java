package oracle.pgx.runtime.subgraphmatch;

import java.util.HashMap;
import java.util.Map;

import oracle.pgql.lang.ir.QueryPath;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.subgraphmatch.index.CachedReachabilityGraph;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache;
import oracle.pgx.runtime.subgraphmatch.reachability.ReachabilityGraphBuilder;
import oracle.pgx.runtime.subgraphmatch.reachability.RgBatchBfsRecursivePathMatchStrategy;
import oracle.pgx.runtime.subgraphmatch.reachability.RgBfsRecursivePathMatchStrategy;
import oracle.pgx.runtime.subgraphmatch.reachability.RpqQuery;
import oracle.pgx.runtime.subgraphmatch.reachability.SearchBasedRecursivePathMatchStrategy;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

/**
 * Operator that matches a recursive path pattern for each incoming partial solution. It picks
 * between a search over the data graph and an evaluation over a cached reachability graph built
 * for the same query path.
 */
public class RecursivePathMatchOperator extends Operator {

  /**
   * The crossover threshold between breadth-first search and reachability graph based RPQ evaluation on the same data
   * graph, given as the smallest number of sources.
   */
  private static final long BFS_THRESHOLD = 0L;

  /**
   * Represents the different processing strategies for RPQs during sub-graph pattern matching in PGQL.
   */
  public enum RpqMode {
    /**
     * Queries will be processed using a simple BFS procedure during the evaluation over the data graph. This is the
     * default fallback strategy.
     */
    BFS,

    /**
     * Queries will be processed using a single-source BFS procedure during the evaluation over a reachability graph. The
     * reachability graph would be constructed and index the RPQ in our query-specific RG index.
     */
    RG_BFS,

    /**
     * Queries will be processed using a multi-source BFS procedure during the evaluation over a reachability graph. The
     * reachability graph would be constructed and index the RPQ in our query-specific RG index. RPQ sub-graph pattern
     * matching for multiple source nodes will be ran in parallel using bit-wise logical operations.
     */
    RG_MS_BFS
  }

  // the processing mode for RPQs over a reachability graph is fixed
  private static final RpqMode RG_MODE = RpqMode.RG_BFS;

  /**
   * Only produce is forwarded to the child; results come back through consume.
   */
  private final Operator child;
  private final GmGraph graph;
  private final RpqQuery rpqQuery;
  private final QueryPath queryPath;
  /**
   * Kept to decide whether the multi-source mode can be used, since that mode needs a minimum of
   * zero hops.
   */
  private final long minHops;

  /**
   * All three strategies are built up front, so the mode can be chosen per consume call from the
   * input size and the cache state.
   */
  private final RgBfsRecursivePathMatchStrategy rgBfsRecursivePathMatchStrategy;
  private final RgBatchBfsRecursivePathMatchStrategy rgBatchBfsRecursivePathMatchStrategy;
  private final SearchBasedRecursivePathMatchStrategy searchBasedRecursivePathMatchStrategy;

  public RecursivePathMatchOperator(OperatorParams params,
      int existingVertexPos, OperatorParams.VertexParams vertexParams, Integer dstVertexSlot,
      boolean storeEdge, Direction[] directions, boolean isReversed, QueryPath queryPath,
      Map<GmVertexTable, NodeMatcher> vertexLabelMatcherMap,
      Map<GmVertexTable, NodeMatcher> vertexKeyMatcherMap,
      FilterNode[] vertexFilters, FilterNode[] edgeFilters, long minHops, long maxHops,
      boolean tryUseSuperNodeCache) {
    // The check for a missing child runs only after the super constructor, because a Java
    // constructor cannot run statements before super().
    super(params.subgraphMatchContext);
    // sanity check
    if (params.child == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("EMPTY_CHILD"));
    }

    this.child = params.child;
    this.graph = subMatchCtx.getGraph();
    this.queryPath = queryPath;

    this.minHops = minHops;
    this.rpqQuery = new RpqQuery(vertexFilters, edgeFilters, directions);
    this.rgBfsRecursivePathMatchStrategy = new RgBfsRecursivePathMatchStrategy(params,
        existingVertexPos, vertexParams, dstVertexSlot, storeEdge, isReversed,
        vertexLabelMatcherMap, vertexKeyMatcherMap, minHops, maxHops, tryUseSuperNodeCache);
    this.rgBatchBfsRecursivePathMatchStrategy = new RgBatchBfsRecursivePathMatchStrategy(params,
        existingVertexPos, vertexParams, dstVertexSlot, storeEdge, isReversed,
        vertexLabelMatcherMap, vertexKeyMatcherMap, minHops, maxHops);
    this.searchBasedRecursivePathMatchStrategy = new SearchBasedRecursivePathMatchStrategy(params,
        existingVertexPos, vertexParams, dstVertexSlot, storeEdge, directions, isReversed,
        vertexLabelMatcherMap, vertexKeyMatcherMap, vertexFilters, edgeFilters, minHops, maxHops);
  }

  @Override
  public void produce() {
    child.produce();
  }

  @Override
  public void consume(PartialSolutions partialSolutions) {
    // This check runs before any reachability graph is built or cached, so a rejected query leaves
    // the cache unchanged.
    if (graph.isUndirected() && rpqQuery.hasDirectedEdge()) {
      // a pattern with a directed edge can not be matched on an undirected graph
      throw new IllegalArgumentException(ErrorMessages.getMessage("DIRECTED_QUERY_EDGE_ON_UNDIRECTED_GRAPH"));
    }

    SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
    long inSolutionSetCount = inSolutionSet.getSolutionCount();

    CachedReachabilityGraph cachedRG = null;
    // The solution count is never negative, so with BFS_THRESHOLD at zero this is always true and
    // a missing reachability graph is always built.
    boolean useReachabilityGraph = inSolutionSetCount >= 0L;

    ReachabilityGraphCache reachabilityGraphCache = subMatchCtx.getReachabilityGraphCache();
    // Lookup, build and add happen under one lock so that concurrent consumers for the same query
    // path do not each build and add their own graph.
    synchronized (reachabilityGraphCache) {
      // sanity check if the reachability graph is already cached
      cachedRG = reachabilityGraphCache.getGraph(queryPath);

      if (cachedRG == null) {
        // reachability graphs require to be initialized
        if (useReachabilityGraph) {
          // The builder fills this map from data graph vertex tables to reachability graph tables,
          // and it is stored with the cached graph.
          Map<GmVertexTable, GmVertexTable> oldVertexTablesToNewVertexTables = new HashMap<>();
          ReachabilityGraphBuilder reachabilityGraphBuilder = new ReachabilityGraphBuilder(subMatchCtx, rpqQuery);
          GmGraph rgGraph = reachabilityGraphBuilder.buildReachabilityGraph(oldVertexTablesToNewVertexTables);

          cachedRG = reachabilityGraphCache.addGraph(queryPath, rgGraph, oldVertexTablesToNewVertexTables);
        }
      } else {
        // A graph that is already cached is always used, whatever the input size.
        useReachabilityGraph = true;
      }

      if (cachedRG != null) {
        // keep track of all reachability graphs that are used in this query
        subMatchCtx.registerCachedReacheabilityGraph(cachedRG);
      }
    }

    // Because RG_MODE is fixed to RG_BFS, the downgrade below has no effect unless RG_MODE
    // changes.
    RpqMode currentMode = useReachabilityGraph ? RG_MODE : RpqMode.BFS;
    if (currentMode == RpqMode.RG_MS_BFS && minHops != 0L) {
      // multi-source BFS only supports processing RPQs with a minimum of zero hops
      currentMode = RpqMode.RG_BFS;
    }

    // The chosen strategy's output goes on to the next operator through the base class consume.
    super.consume(consumeBasedOnMode(partialSolutions, cachedRG, currentMode));
  }

  private PartialSolutions consumeBasedOnMode(PartialSolutions partialSolutions,
      CachedReachabilityGraph cachedRG, RpqMode currentMode) {
    switch (currentMode) {
      case RG_BFS:
        return rgBfsRecursivePathMatchStrategy.consume(cachedRG, partialSolutions);
      case RG_MS_BFS:
        return rgBatchBfsRecursivePathMatchStrategy.consume(cachedRG, partialSolutions);
      case BFS:
        return searchBasedRecursivePathMatchStrategy.consume(partialSolutions);
      default:
        throw new UnsupportedOperationException("unsupported RPQ processing mode");
    }
  }
}
