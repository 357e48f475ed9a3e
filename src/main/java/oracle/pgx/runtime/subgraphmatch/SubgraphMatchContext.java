/*
 * Holds the per-query state that subgraph matching reads and owns: the graph, vertex and edge
 * table descriptions with index-to-table arrays built at construction, per-table degree caches,
 * bind values, UDF handles and an optional thread-local outer evaluation context. Contexts form a
 * tree: getNewSubgraphMatchContext creates a child that reuses the parent's inputs, starts with a
 * copy of its context variables and is registered so that closing the parent closes it too.
 * Resources registered during execution (partial solutions, matched result caches and cached
 * reachability graphs) are released by close, which does its work at most once. Reachability
 * graphs are usage-counted in the shared cache, going up once per context on registration and down
 * once on close.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.commonneighbor.SegmentIndexStore;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.property.index.LabelHistogram;
import oracle.pgx.runtime.subgraphmatch.index.CachedReachabilityGraph;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.subquery.SubqueryMemoryAllocator;
import oracle.pgx.runtime.udf.UdfEvaluationContext;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;

public class SubgraphMatchContext implements MemoryResource {

  /**
   * Source of the array factory and runtime config read in the constructor, and of the
   * cancellation state that isCancelled reports.
   */
  private final TaskContext origin;
  private final GmGraph graph;
  private final SubgraphMatchVertexTablesContext vertexTablesContext;
  private final SubgraphMatchEdgeTablesContext edgeTablesContext;
  /**
   * Inverses of the table index maps, built in the constructor: element i is the table whose index
   * is i, so index-to-table lookups are plain array reads.
   */
  private final GmVertexTable[] reverseVertexTableIndexMap;
  private final GmEdgeTable[] reverseEdgeTableIndexMap;
  private final Map<GmEdgeTable, SegmentIndexStore> segmentIndexStores;
  private final LabelHistogram labelHistogram;
  private final ReachabilityGraphCache reachabilityGraphCache;
  private final BindValue[] bindValues;
  private final UdfManager udfManager;
  private final UdfEvaluationContext udfEvaluationContext;
  /**
   * False for contexts built through the public constructor; for children it holds the flag passed
   * to getNewSubgraphMatchContext.
   */
  private final boolean subQuery;

  /** This list is used to register all the {@link PartialSolutions} that are being processed. */
  private final List<PartialSolutions> partialSolutionsList = new LinkedList<>();
  /**
   * Each context gets its own allocator, built with this context in the constructor and closed by
   * close.
   */
  private final SubqueryMemoryAllocator subqueryMemoryAllocator;
  /**
   * Children created by getNewSubgraphMatchContext; they are closed when this context closes.
   */
  private final List<SubgraphMatchContext> childContexts;

  private final DataStructureFactory dataStructureFactory;
  private final RuntimeConfig runtimeConfig;
  /**
   * closed makes close a no-op after the first call; childContext is true only for children, which
   * keeps them from closing the UdfEvaluationContext they share with the root.
   */
  private boolean closed;
  private boolean childContext;
  /**
   * Indexed like reverseVertexTableIndexMap and filled once in the constructor from each vertex
   * table; later changes to a table's cache reference are not seen here.
   */
  private LongArray[] inDegreeCaches;
  private LongArray[] outDegreeCaches;
  /**
   * No constructor sets this, so it is null until setThreadLocalOuterEvaluationContext is called,
   * and children do not inherit it.
   */
  private SafeThreadLocal<EvaluationContext> threadLocalOuterEvaluationContext;

  /**
   * A HashSet, so registering the same cache twice keeps one entry and close closes it once.
   */
  private final Set<MatchedResultCache> matchedResultCaches = new HashSet<>();

  /**
   * Graphs whose usage count this context has raised in the shared cache, so that close lowers
   * each count exactly once.
   */
  private final Set<CachedReachabilityGraph> cachedReachabilityGraphs = new HashSet<>();

  private final Set<QueryVariable> contextVariables = new HashSet<>();

  /**
   * Builds a root context: subQuery is false and childContext stays false, so close will also
   * close the UdfEvaluationContext.
   */
  public SubgraphMatchContext(TaskContext origin, GmGraph graph, SubgraphMatchVertexTablesContext vertexTablesContext,
      SubgraphMatchEdgeTablesContext edgeTablesContext, LabelHistogram labelHistogram,
      Map<GmEdgeTable, SegmentIndexStore> segmentIndexStores, ReachabilityGraphCache reachabilityGraphCache,
      BindValue[] bindValues, UdfManager udfManager, UdfEvaluationContext udfEvaluationContext) {
    this(origin, graph, vertexTablesContext, edgeTablesContext, labelHistogram, segmentIndexStores,
        reachabilityGraphCache, bindValues, false, udfManager, udfEvaluationContext);
  }

  /**
   * Copies the parent's references, so the child shares its tables, bind values, caches and UDF
   * objects; the reverse arrays and degree cache arrays are rebuilt from those shared tables.
   */
  private SubgraphMatchContext(SubgraphMatchContext other, boolean subQuery) {
    this(other.origin, other.graph, other.vertexTablesContext, other.edgeTablesContext, other.labelHistogram,
        other.segmentIndexStores, other.reachabilityGraphCache, other.bindValues, subQuery, other.udfManager,
        other.udfEvaluationContext);
  }

  /**
   * origin must be non-null because the factory and config are read from it. A null table context
   * yields empty reverse and degree cache arrays, but accessors that read the table context
   * directly would then throw NullPointerException.
   */
  private SubgraphMatchContext(TaskContext origin, GmGraph graph,
      SubgraphMatchVertexTablesContext vertexTablesContext, SubgraphMatchEdgeTablesContext edgeTablesContext,
      LabelHistogram labelHistogram, Map<GmEdgeTable, SegmentIndexStore> segmentIndexStores,
      ReachabilityGraphCache reachabilityGraphCache, BindValue[] bindValues, boolean subQuery,
      UdfManager udfManager, UdfEvaluationContext udfEvaluationContext) {
    this.vertexTablesContext = vertexTablesContext;
    this.edgeTablesContext = edgeTablesContext;
    // Example: a tableIndexMap of {A→0, B→1} yields the array [A, B]. Indices must be dense from 0
    // to size-1; an index at or above the map size throws ArrayIndexOutOfBoundsException here.
    Map<GmVertexTable, Integer> vertexTableIndexMap =
        vertexTablesContext == null ? Collections.emptyMap() : vertexTablesContext.tableIndexMap;
    GmVertexTable[] reverseVertexTableIndexMap = new GmVertexTable[vertexTableIndexMap.size()];
    vertexTableIndexMap.forEach((vertexTable, index) -> reverseVertexTableIndexMap[index] = vertexTable);

    Map<GmEdgeTable, Integer> edgeTableIndexMap =
        edgeTablesContext == null ? Collections.emptyMap() : edgeTablesContext.tableIndexMap;
    GmEdgeTable[] reverseEdgeTableIndexMap = new GmEdgeTable[edgeTableIndexMap.size()];
    edgeTableIndexMap.forEach((edgeTable, index) -> reverseEdgeTableIndexMap[index] = edgeTable);

    this.origin = origin;
    this.dataStructureFactory = origin.getDataStructureFactory();
    this.runtimeConfig = origin.getRuntimeConfig();
    this.graph = graph;
    this.reverseVertexTableIndexMap = reverseVertexTableIndexMap;
    this.reverseEdgeTableIndexMap = reverseEdgeTableIndexMap;
    this.segmentIndexStores = segmentIndexStores;
    this.labelHistogram = labelHistogram;
    this.reachabilityGraphCache = reachabilityGraphCache;
    this.bindValues = bindValues;
    this.udfManager = udfManager;
    this.udfEvaluationContext = udfEvaluationContext;
    this.subqueryMemoryAllocator = new SubqueryMemoryAllocator(this);
    this.subQuery = subQuery;
    this.childContexts = new ArrayList<>();
    // Must come after reverseVertexTableIndexMap is assigned, because both retrieval methods size
    // and walk that array.
    retrieveInDegreeCaches();
    retrieveOutDegreeCaches();
  }

  /**
   * Returns a new {@link SubgraphMatchContext} that is registered as a child of this context and starts with a copy
   * of its context variables.
   *
   * @param singleThreaded stored as the sub-query flag of the new context.
   *
   * @return a new {@link SubgraphMatchContext} that is a "child" of the {@link SubgraphMatchContext}.
   *
   */
  public SubgraphMatchContext getNewSubgraphMatchContext(boolean singleThreaded) {
    // The child gets a copy of the context variables taken now; variables the parent adds later
    // are not seen by the child, and the child's additions do not reach the parent.
    SubgraphMatchContext newSubgraphMatchContext = new SubgraphMatchContext(this, singleThreaded);
    newSubgraphMatchContext.childContext = true;
    childContexts.add(newSubgraphMatchContext);
    newSubgraphMatchContext.contextVariables.addAll(contextVariables);
    return newSubgraphMatchContext;
  }

  public GmGraph getGraph() {
    return graph;
  }

  public Map<GmVertexTable, Integer> getVertexTableIndexMap() {
    return vertexTablesContext.tableIndexMap;
  }

  /**
   * With assertions off, an unknown table makes get return null and the unboxing to int throws
   * NullPointerException.
   */
  public int getVertexTableIndex(GmVertexTable vertexTable) {
    assert vertexTablesContext.tableIndexMap.containsKey(vertexTable);
    return vertexTablesContext.tableIndexMap.get(vertexTable);
  }

  public GmVertexTable[] getReverseVertexTableIndexMap() {
    return reverseVertexTableIndexMap;
  }

  /**
   * Outside the assertion there is no bounds check; an index outside 0 to length-1 throws
   * ArrayIndexOutOfBoundsException.
   */
  public GmVertexTable getVertexTableFromIndex(int index) {
    assert index >= 0 && index < reverseVertexTableIndexMap.length;
    return reverseVertexTableIndexMap[index];
  }

  public Map<String, GmVertexTable> getVertexTables() {
    return vertexTablesContext.tableMap;
  }

  public GmVertexTable getMainVertexTable() {
    return graph.getMainVertexTable();
  }

  /**
   * The list is read by table index; a null entry means the table has no property map and gives
   * null, as does an unknown property name.
   */
  public LocalPropertyDescriptor getVertexPropertyDescriptor(int tableIndex,
      String propName) {
    Map<String, LocalPropertyDescriptor> vertexTablePropertyMap =
        vertexTablesContext.tablesPropertyDescriptorMaps.get(tableIndex);
    if (vertexTablePropertyMap == null) {
      return null;
    }
    return vertexTablePropertyMap.get(propName);
  }

  public GmProperty<?> getVertexProperty(int tableIndex, String propName) {
    LocalPropertyDescriptor propertyDesc = getVertexPropertyDescriptor(tableIndex, propName);
    if (propertyDesc == null) {
      return null;
    }
    return propertyDesc.getProperty();
  }

  public GlobalPropertyDescriptor getGlobalizedVertexPropertyDescriptor(String propName) {
    return vertexTablesContext.globalizedTablesProperties.get(propName);
  }

  /**
   * True when at least one edge table has a label property; each table is first mapped to its
   * index through getEdgeLabel.
   */
  public boolean hasEdgeLabels() {
    return getEdgeTables().values().stream().anyMatch(t -> getEdgeLabel(t) != null);
  }

  public boolean hasVertexLabels() {
    return getVertexTables().values().stream().anyMatch(t -> getVertexLabel(t) != null);
  }

  public LabelHistogram getLabelHistogram() {
    return this.labelHistogram;
  }

  public GmSetProperty<String> getVertexLabel(GmVertexTable table) {
    return getVertexLabel(getVertexTableIndex(table));
  }

  public GmSetProperty<String> getVertexLabel(int tableIndex) {
    return vertexTablesContext.vertexTablesLabels.get(tableIndex);
  }

  public GmLabelIndex getVertexLabelIndex(GmVertexTable table) {
    return getVertexLabelIndex(getVertexTableIndex(table));
  }

  public GmLabelIndex getVertexLabelIndex(int tableIndex) {
    return vertexTablesContext.vertexTablesLabelsIndices.get(tableIndex);
  }

  public Map<GmEdgeTable, Integer> getEdgeTableIndexMap() {
    return edgeTablesContext.tableIndexMap;
  }

  public int getEdgeTableIndex(GmEdgeTable edgeTable) {
    assert edgeTablesContext.tableIndexMap.containsKey(edgeTable);
    return edgeTablesContext.tableIndexMap.get(edgeTable);
  }

  public GmEdgeTable[] getReverseEdgeTableIndexMap() {
    return reverseEdgeTableIndexMap;
  }

  public GmEdgeTable getEdgeTableFromIndex(int index) {
    assert index >= 0 && index < reverseEdgeTableIndexMap.length;
    return reverseEdgeTableIndexMap[index];
  }

  public Map<String, GmEdgeTable> getEdgeTables() {
    return edgeTablesContext.tableMap;
  }

  public GmEdgeTable getMainEdgeTable() {
    return graph.getMainEdgeTable();
  }

  public LocalPropertyDescriptor getEdgePropertyDescriptor(int tableIndex,
      String propName) {
    Map<String, LocalPropertyDescriptor> edgeTablePropertyMap =
        edgeTablesContext.tablesPropertyDescriptorMaps.get(tableIndex);
    if (edgeTablePropertyMap == null) {
      return null;
    }
    return edgeTablePropertyMap.get(propName);
  }

  public GmProperty<?> getEdgeProperty(int tableIndex, String propName) {
    LocalPropertyDescriptor localPropertyDescriptor = getEdgePropertyDescriptor(tableIndex, propName);
    if (localPropertyDescriptor == null) {
      return null;
    }
    return localPropertyDescriptor.getProperty();
  }

  public GlobalPropertyDescriptor getGlobalizedEdgePropertyDescriptor(String propName) {
    return edgeTablesContext.globalizedTablesProperties.get(propName);
  }

  public GmStringProperty getEdgeLabel(GmEdgeTable table) {
    return getEdgeLabel(getEdgeTableIndex(table));
  }

  public GmStringProperty getEdgeLabel(int tableIndex) {
    return edgeTablesContext.edgeTablesLabels.get(tableIndex);
  }

  private void retrieveInDegreeCaches() {
    final int numVertexTables = reverseVertexTableIndexMap.length;
    inDegreeCaches = new LongArray[numVertexTables];
    for (int tableIndex = 0; tableIndex < numVertexTables; tableIndex++) {
      GmVertexTable vertexTable = getVertexTableFromIndex(tableIndex);
      inDegreeCaches[tableIndex] = vertexTable.getInDegreeCache();
    }
  }

  /**
   * Returns the cache captured at construction for the table with this index, without asking the
   * vertex table again.
   */
  public LongArray getInDegreeCache(int tableIndex) {
    if (inDegreeCaches == null) {
      return null;
    }
    return inDegreeCaches[tableIndex];
  }

  private void retrieveOutDegreeCaches() {
    final int numVertexTables = reverseVertexTableIndexMap.length;
    outDegreeCaches = new LongArray[numVertexTables];
    for (int tableIndex = 0; tableIndex < numVertexTables; tableIndex++) {
      GmVertexTable vertexTable = getVertexTableFromIndex(tableIndex);
      outDegreeCaches[tableIndex] = vertexTable.getOutDegreeCache();
    }
  }

  public LongArray getOutDegreeCache(int tableIndex) {
    if (outDegreeCaches == null) {
      return null;
    }
    return outDegreeCaches[tableIndex];
  }

  public Map<GmEdgeTable, SegmentIndexStore> getSegmentIndexStores() {
    return segmentIndexStores;
  }

  /**
   * parameterIndex is 1-based: parameter 1 reads bindValues[0], and 0 throws
   * ArrayIndexOutOfBoundsException.
   */
  public BindValue getBindValue(int parameterIndex) {
    return bindValues[parameterIndex - 1];
  }

  public RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
  }

  public ReachabilityGraphCache getReachabilityGraphCache() {
    return reachabilityGraphCache;
  }

  public UdfManager getUdfManager() {
    return udfManager;
  }

  public UdfEvaluationContext getUdfEvaluationContext() {
    return udfEvaluationContext;
  }

  public SubqueryMemoryAllocator getSubqueryMemoryAllocator() {
    return subqueryMemoryAllocator;
  }

  /**
   * Every context in a tree shares the same origin, so cancelling it is seen by the root and all
   * its children alike.
   */
  public boolean isCancelled() {
    return origin.isCancelled();
  }

  public TaskContext getOrigin() {
    return origin;
  }

  /**
   * Synchronized on this context so that concurrent registrations do not corrupt the HashSet.
   */
  public synchronized void registerMatchedResultCache(MatchedResultCache matchedResultCache) {
    matchedResultCaches.add(matchedResultCache);
  }

  /**
   * Only the first registration of a given graph raises its usage count, which matches the single
   * decrement made in close.
   */
  public void registerCachedReacheabilityGraph(CachedReachabilityGraph cachedReachabilityGraph) {
    if (cachedReachabilityGraphs.contains(cachedReachabilityGraph)) {
      return;
    }
    cachedReachabilityGraphs.add(cachedReachabilityGraph);
    reachabilityGraphCache.incrementUsageCount(cachedReachabilityGraph);
  }

  @Override
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    // The UdfEvaluationContext is closed first (only by the root context, since children share it),
    // then partial solutions, child contexts, the SubqueryMemoryAllocator and the matched result
    // caches, in this order.
    if (!childContext) {
      AutoCloseableHelper.closeAll(udfEvaluationContext);
    }
    // Children are closed through their own close, so the whole tree below this context is
    // released before its allocator and caches.
    AutoCloseableHelper.closeAll(
        partialSolutionsList,
        childContexts,
        Collections.singleton(subqueryMemoryAllocator),
        matchedResultCaches);
    // Runs after the other resources are closed, giving each registered graph back to the shared
    // cache once.
    decrementUserCountForCachedReachabilityGraphs();
  }

  private void decrementUserCountForCachedReachabilityGraphs() {
    for (CachedReachabilityGraph cachedReachabilityGraph : cachedReachabilityGraphs) {
      reachabilityGraphCache.decrementUsageCount(cachedReachabilityGraph);
    }
  }

  public DataStructureFactory getArrayFactory() {
    return dataStructureFactory;
  }

  /**
   * Returns the live list, not a copy; entries added through it are closed by close.
   */
  public List<PartialSolutions> getPartialSolutionsList() {
    return partialSolutionsList;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean isSubQuery() {
    return subQuery;
  }

  /**
   * Applies to this context only; children created earlier or later do not receive it.
   */
  public void setThreadLocalOuterEvaluationContext(
      final SafeThreadLocal<EvaluationContext> threadLocalOuterEvaluationContext) {
    this.threadLocalOuterEvaluationContext = threadLocalOuterEvaluationContext;
  }

  public SafeThreadLocal<EvaluationContext> getThreadLocalOuterEvaluationContext() {
    return threadLocalOuterEvaluationContext;
  }

  /**
   * Return the set of context variables of this context. A child context starts
   * with a copy of the context variables of its parent.
   *
   * @return set of context variables
   */
  public Set<QueryVariable> getContextVariables() {
    return contextVariables;
  }
}
