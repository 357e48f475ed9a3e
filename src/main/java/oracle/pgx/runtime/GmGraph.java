package oracle.pgx.runtime;

import it.unimi.dsi.fastutil.longs.LongIterable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.commonneighbor.CommonNeighborStrategy;
import oracle.pgx.runtime.commonneighbor.GmGraphCommonNeighborStrategy;
import oracle.pgx.runtime.commonneighbor.IndexedCommonNeighborIterator;
import oracle.pgx.runtime.commonneighbor.LocalCommonNeighborContext;
import oracle.pgx.runtime.gmgraphwithdelta.NodeConsumerWithDouble;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.util.PgxRandom;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * An implementation of the {@link Graph} interface that aggregates an arbitrary number of vertex and
 * edge tables.
 */
public class GmGraph implements Graph {

  public static final int BINARY_SEARCH_THRESHOLD = 16;
  protected final DataStructureFactory dataStructureFactory;
  protected final boolean isResourceOwner;

  /**
   * Besides holding the tables, the dictionaries give each table the code word that compare uses
   * to order vertices and edges across different tables.
   */
  protected final GmVertexTableDictionary vertexTableDictionary = new GmVertexTableDictionary();
  protected final GmEdgeTableDictionary edgeTableDictionary = new GmEdgeTableDictionary();

  /**
   * Non-null only when the graph holds exactly one vertex table and one edge table. Both are set
   * together, so isMultitable and every getMain* call depend on this pairing.
   */
  protected final GmVertexTable mainVertexTable;
  protected final GmEdgeTable mainEdgeTable;

  public GmGraph(DataStructureFactory dataStructureFactory,
      Pair<List<GmVertexTable>, List<GmEdgeTable>> tables) {
    this(dataStructureFactory, tables.getFirst(), tables.getSecond());
  }

  public GmGraph(DataStructureFactory dataStructureFactory, List<GmVertexTable> vertexTables, List<GmEdgeTable> edgeTables) {
    this(dataStructureFactory, vertexTables, edgeTables, true);
  }

  /**
   * The main tables are chosen from the sizes of the given lists. Two empty lists give a graph
   * with no tables, which counts as multitable.
   */
  public GmGraph(DataStructureFactory dataStructureFactory, List<GmVertexTable> vertexTables, List<GmEdgeTable> edgeTables, boolean isResourceOwner) {
    this.dataStructureFactory = dataStructureFactory;
    this.isResourceOwner = isResourceOwner;
    vertexTables.forEach(nt -> addVertexTable(nt));
    // Each edge table is also registered on its source and destination vertex tables (see
    // addEdgeTable).
    edgeTables.forEach(et -> addEdgeTable(et));
    if (vertexTables.size() == 1 && edgeTables.size() == 1) {
      mainVertexTable = vertexTables.get(0);
      mainEdgeTable = edgeTables.get(0);
    } else {
      mainVertexTable = null;
      mainEdgeTable = null;
    }
  }

  /**
   * Creates a new, empty graph with a single main vertex table and a single main edge table.
   */
  @Deprecated
  public GmGraph(DataStructureFactory dataStructureFactory) {
    this.dataStructureFactory = dataStructureFactory;
    this.isResourceOwner = true;
    // The same vertex table is both source and destination, so every edge connects vertices of
    // this one table.
    GmVertexTable nodeTable = new GmVertexTable(dataStructureFactory, isResourceOwner);
    GmEdgeTable edgeTable = new GmEdgeTable(dataStructureFactory, nodeTable, nodeTable, isResourceOwner);
    nodeTable.addEdgeTableWhereSource(edgeTable);
    nodeTable.addEdgeTableWhereDestination(edgeTable);
    addVertexTable(nodeTable);
    addEdgeTable(edgeTable);
    this.mainVertexTable = nodeTable;
    this.mainEdgeTable = edgeTable;
  }

  protected GmGraph(DataStructureFactory dataStructureFactory, GmGraph source, boolean copyNodeKey, boolean copyEdgeKey) {
    this(dataStructureFactory, source, copyNodeKey, copyEdgeKey, true);
  }

  /**
   * Either creates a deep (passing arrays within node and edge tables by value) or shallow (passing
   * arrays within node and edge tables by reference) copy of the underlying vertex and edge tables.
   */
  protected GmGraph(DataStructureFactory dataStructureFactory, GmGraph source, boolean copyNodeKey, boolean copyEdgeKey, boolean deepCopy) {
    // A shallow copy shares its arrays with the source graph, so only a deep copy is marked as
    // owning its resources.
    this.dataStructureFactory = dataStructureFactory;
    this.isResourceOwner = deepCopy;
    // Maps each source vertex table to its copy, so that copied edge tables point at the new
    // vertex tables and not the old ones. The vertex loop must therefore run before the edge loop.
    HashMap<GmVertexTable, GmVertexTable> oldNodeTablesToNewNodeTables = new HashMap<>();
    for (GmVertexTable sourceNodeTable : source.getVertexTables()) {
      GmVertexTable nodeTable;
      if (deepCopy) {
        nodeTable = sourceNodeTable.copy(dataStructureFactory, copyNodeKey);
      } else {
        nodeTable = sourceNodeTable.shallowCopy(dataStructureFactory, copyNodeKey);
      }
      oldNodeTablesToNewNodeTables.put(sourceNodeTable, nodeTable);
      addVertexTable(nodeTable);
    }
    for (GmEdgeTable sourceEdgeTable : source.getEdgeTables()) {
      GmVertexTable oldSourceTable = sourceEdgeTable.getSourceTable();
      GmVertexTable oldDestinationTable = sourceEdgeTable.getDestinationTable();
      GmVertexTable sourceTable = oldNodeTablesToNewNodeTables.get(oldSourceTable);
      GmVertexTable destinationTable = oldNodeTablesToNewNodeTables.get(oldDestinationTable);
      GmEdgeTable edgeTable;
      if (deepCopy) {
        edgeTable = sourceEdgeTable.copy(dataStructureFactory, sourceTable, destinationTable, copyEdgeKey);
      } else {
        edgeTable = sourceEdgeTable.shallowCopy(dataStructureFactory, sourceTable, destinationTable, copyEdgeKey);
      }
      addEdgeTable(edgeTable);
    }
    // Decided from the copied dictionaries, so a copy of a single-table graph keeps its main
    // tables.
    if (getVertexTables().size() == 1 && getEdgeTables().size() == 1) {
      mainVertexTable = getVertexTables().get(0);
      mainEdgeTable = getEdgeTables().get(0);
    } else {
      mainVertexTable = null;
      mainEdgeTable = null;
    }
  }

  /**
   * Creates a deep copy of this graph, containing copies of all node and edge tables.
   *
   * @return a fully independent copy of this graph
   */
  public GmGraph copy() {
    // The copy reuses this graph's factory.
    return copy(getArrayFactory());
  }

  /**
   * Creates a deep copy of this graph, containing copies of all node and edge tables.
   *
   * @param dataStructureFactory the factory to create the data structures for the copy's node and
   *                             edge tables
   *
   * @return a fully independent copy of this graph
   */
  public GmGraph copy(DataStructureFactory dataStructureFactory) {
    // By default, both vertex and edge key mappings are copied.
    return copy(dataStructureFactory, true);
  }

  /**
   * Creates a deep copy of this graph, containing copies of all node and edge tables.
   *
   * @param dataStructureFactory the factory to create the data structures for the copy's node and
   *        edge tables
   * @param copyKeyMappings      if {@code true} also creates copies of the source's key mappings
   *
   * @return a fully independent copy of this graph
   */
  public GmGraph copy(DataStructureFactory dataStructureFactory, boolean copyKeyMappings) {
    // One flag controls both vertex and edge key mappings.
    return copy(dataStructureFactory, copyKeyMappings, copyKeyMappings);
  }

  /**
   * Creates a deep copy of this graph.
   *
   * @param dataStructureFactory the factory to create the data structures for the copy's node and
   *                             edge tables
   * @param copyVertexKeyMapping if {@code true} also creates copies of the source's vertex key
   *                             mappings
   * @param copyEdgeKeyMapping   if {@code true} also creates copies of the source's edge key
   *                             mappings
   * @return a fully independent copy of this graph
   */
  public GmGraph copy(DataStructureFactory dataStructureFactory, boolean copyVertexKeyMapping, boolean copyEdgeKeyMapping) {
    return new GmGraph(dataStructureFactory, this, copyVertexKeyMapping, copyEdgeKeyMapping);
  }

  /**
   * Creates a shallow copy of the graph. All arrays are shared with the original graph and need
   * to be immutable (any modifications will lead to undefined behavior). Creation is a lot more
   * efficient, but modifications have to be done with care.
   *
   * @return a shallow copy of the graph
   */
  public GmGraph shallowCopy() {
    return shallowCopy(getArrayFactory());
  }

  /**
   * Creates a shallow copy of the graph. All arrays are shared with the original graph and need
   * to be immutable (any modifications will lead to undefined behavior). Creation is a lot more
   * efficient, but modifications have to be done with care.
   *
   * @param dataStructureFactory the factory to create the data structures for the copy's node and
   *                             edge tables
   * @return a shallow copy of the graph
   */
  public GmGraph shallowCopy(DataStructureFactory dataStructureFactory) {
    // As with copy, key mappings are copied by default.
    return shallowCopy(dataStructureFactory, true);
  }

  public GmGraph shallowCopy(DataStructureFactory dataStructureFactory, boolean copyKeyMappings) {
    return shallowCopy(dataStructureFactory, copyKeyMappings, copyKeyMappings);
  }

  public GmGraph shallowCopy(DataStructureFactory dataStructureFactory, boolean copyVertexKeyMapping, boolean copyEdgeKeyMapping) {
    // Passing false for deepCopy makes the new tables share arrays with this graph, and the copy
    // does not own them.
    return new GmGraph(dataStructureFactory, this, copyVertexKeyMapping, copyEdgeKeyMapping, false);
  }

  /**
   * Only the constructors call this, so the set of tables is fixed once construction ends. That
   * keeps the final main-table fields consistent with the dictionaries.
   */
  private void addVertexTable(GmVertexTable table) {
    vertexTableDictionary.putIfAbsent(table);
  }

  private void addEdgeTable(GmEdgeTable table) {
    // The contains check keeps an edge table listed twice from being registered twice on its
    // vertex tables.
    if (!edgeTableDictionary.contains(table)) {
      edgeTableDictionary.putIfAbsent(table);
      table.getSourceTable().addEdgeTableWhereSource(table);
      table.getDestinationTable().addEdgeTableWhereDestination(table);
    }
  }

  public List<GmVertexTable> getVertexTables() {
    // Read-only view. Callers cannot add or remove tables through it.
    return Collections.unmodifiableList(vertexTableDictionary.getObjects());
  }

  public List<GmEdgeTable> getEdgeTables() {
    return Collections.unmodifiableList(edgeTableDictionary.getObjects());
  }

  /**
   * Returns {@code true} unless this graph consists of exactly one vertex table and one edge table.
   */
  public final boolean isMultitable() {
    return mainVertexTable == null || mainEdgeTable == null;
  }

  public final GmVertexTable getMainVertexTable() {
    throwIfMultiTable();
    return mainVertexTable;
  }

  public final GmEdgeTable getMainEdgeTable() {
    throwIfMultiTable();
    return mainEdgeTable;
  }

  /**
   * A null graph passes without error.
   */
  public static final void throwIfMultiTable(GmGraph graph) {
    if (graph != null) {
      graph.throwIfMultiTable();
    }
  }

  public final void throwIfMultiTable() {
    if (isMultitable()) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_OP_ON_MULTITABLE_GRAPH"));
    }
  }

  /**
   * Invalidates the caches of all vertex and edge tables.
   */
  public void invalidateCaches() {
    getVertexTables().forEach(GmVertexTable::invalidateCaches);
    getEdgeTables().forEach(GmEdgeTable::invalidateCaches);
  }

  /**
   * Override the begin and nodeIdx arrays.
   */
  @Deprecated
  public void overrideGraphData(long[] beginArray, IntArray nodeIdxArray) {
    // Caches of every table are dropped, not only the main one. On a multitable graph this happens
    // before getMainEdgeTable throws.
    invalidateCaches();
    getMainEdgeTable().overrideGraphData(beginArray, nodeIdxArray);
  }

  /**
   * Override the begin and nodeIdx arrays.
   */
  @Deprecated
  public void overrideGraphData(LongArray beginArray, IntArray nodeIdxArray) {
    invalidateCaches();
    getMainEdgeTable().overrideGraphData(beginArray, nodeIdxArray);
  }

  /**
   * Override the begin/rbegin and nodeIdx/nodeRIdx arrays.
   */
  @Deprecated
  public void overrideGraphData(LongArray beginArray, LongArray rBeginArray, IntArray nodeIdxArray, IntArray nodeRIdxArray) {
    invalidateCaches();
    getMainEdgeTable().overrideGraphData(beginArray, rBeginArray, nodeIdxArray, nodeRIdxArray);
  }

  /**
   * Override the begin/rbegin and nodeIdx/nodeRIdx arrays.
   */
  @Deprecated
  public void overrideGraphData(long[] beginArray, long[] rBeginArray, IntArray nodeIdxArray, IntArray nodeRIdxArray) {
    // Null arrays are passed through as null rather than converted. The LongArray overload does
    // the cache invalidation.
    overrideGraphData(
        beginArray != null ? dataStructureFactory.convert(beginArray) : null,
        rBeginArray != null ? dataStructureFactory.convert(rBeginArray) : null,
        nodeIdxArray,
        nodeRIdxArray
    );
  }

  /**
   * Returns the data structure factory to create the data structures for this graph's node and
   * edge tables.
   *
   * @return the data structure factory of this graph's tables
   */
  public DataStructureFactory getArrayFactory() {
    return dataStructureFactory;
  }

  /**
   * Checks if the vertex keys are equivalent to {@link Integer} identifiers.
   *
   * @return true if the vertex keys are equivalent to {@link Integer} identifiers
   */
  @Deprecated
  public boolean isIdentityVertexKeyMapping() {
    return getMainVertexTable().isIdentityVertexKeyMapping();
  }

  /**
   * Checks if the edge keys are equivalent to {@link Long} identifiers.
   *
   * @return true if the edge keys are equivalent to {@link Long} identifiers
   */
  @Deprecated
  public boolean isIdentityEdgeKeyMapping() {
    return getMainEdgeTable().isIdentityEdgeKeyMapping();
  }

  /**
   *
   * @return true if all edge tables of this graph have reverse edges
   */
  public boolean isReverseEdge() {
    // allMatch on no edge tables yields true, so a graph without edge tables reports reverse
    // edges.
    return getEdgeTables().stream().allMatch(GmEdgeTable::isReverseEdge);
  }

  /**
   * Returns true if this graph already has a constant memory layout.
   *
   * @return true if this graph already has a constant memory layout
   */
  public boolean isFrozen() {
    // Always true for this class.
    return true;
  }

  /**
   * Checks if the graph is semi sorted
   *
   * @return true if this graph is semi sorted and false otherwise
   */
  @Override
  public boolean isSemiSorted() {
    // As with isReverseEdge, a graph without edge tables counts as semi-sorted.
    return getEdgeTables().stream().allMatch(GmEdgeTable::isSemiSorted);
  }


  @Override
  @Deprecated
  public int numNodes() {
    // Throws ArithmeticException once the total exceeds Integer.MAX_VALUE, for example at 2^31
    // vertices across all tables.
    return Math.toIntExact(numVertices());
  }

  @Override
  public long numVertices() {
    // Summed as long because several tables together can exceed the int range.
    long numVertices = 0L;
    for (GmVertexTable nt : getVertexTables()) {
      numVertices += nt.numVertices();
    }
    return numVertices;
  }

  @Override
  public long numEdges() {
    long numEdges = 0L;
    for (GmEdgeTable et : getEdgeTables()) {
      numEdges += et.numEdges();
    }
    return numEdges;
  }

  public GmVertexTableDictionary getVertexTableDictionary() {
    return vertexTableDictionary;
  }

  public GmEdgeTableDictionary getEdgeTableDictionary() {
    return edgeTableDictionary;
  }

  /**
   * Compares two vertices.
   *
   * <p>The compare function defines a total order on all vertices.
   * Vertices that are within
   * the same table are ordered by their vertex id. Vertices from different
   * tables are ordered by the internal index of the table (which happens to be
   * stable but there should not be an external dependency on an implementation
   * detail like that)</p>
   *
   * <p>A/a < B/b ==> compare(A, a, B, b) < 0</p>
   * <p>A == B and a < b ==> compare(A, a, B, b) < 0</p>
   *
   * @return -1, 0, 1 if nodeA/nodeIdA is less, equal or greater than nodeB/nodeIdB
   */
  public int compare(GmVertexTable tableA, int indexA, GmVertexTable tableB, int indexB) {
    // Tables are compared by identity. Indices only matter within one table.
    if (tableA == tableB) {
      return Integer.compare(indexA, indexB);
    }
    // Across tables the indices are ignored. With code words 0 for A and 1 for B, compare(A, 99,
    // B, 0) is negative.
    int indexTableA = vertexTableDictionary.getCodeWord(tableA);
    int indexTableB = vertexTableDictionary.getCodeWord(tableB);
    return Integer.compare(indexTableA, indexTableB);
  }

  /**
   * Same order as for vertices: the edge index within a table, otherwise the table's int code
   * word.
   */
  public int compare(GmEdgeTable tableA, long indexA, GmEdgeTable tableB, long indexB) {
    if (tableA == tableB) {
      return Long.compare(indexA, indexB);
    }
    int indexTableA = edgeTableDictionary.getCodeWord(tableA);
    int indexTableB = edgeTableDictionary.getCodeWord(tableB);
    return Integer.compare(indexTableA, indexTableB);
  }

  @Override
  public void iterateNeighbors(int vertexId, NodeConsumer c) {
    // This and the other delegating methods below work only on the main tables, so they throw
    // UnsupportedOperationException on a multitable graph.
    getMainEdgeTable().localIterateNeighbors(vertexId, c);
  }

  @Deprecated
  @Override
  public void iterateNeighbors(int vertexId, NodeConsumerWithIndex c) {
    getMainEdgeTable().localIterateNeighbors(vertexId, c);
  }

  @Deprecated
  @Override
  public void iterateWithProperty(int vertexId, GmDoubleProperty prop, NodeConsumerWithDouble c) {
    getMainEdgeTable().localIterateWithProperty(vertexId, prop, c);
  }

  @Deprecated
  @Override
  public void iterateNeighborsRev(int vertexId, NodeConsumer c) {
    getMainEdgeTable().localIterateNeighborsRev(vertexId, c);
  }

  @Deprecated
  @Override
  public void iterateNeighborsRev(int vertexId, NodeConsumerWithIndex c) {
    getMainEdgeTable().localIterateNeighborsRev(vertexId, c);
  }

  @Deprecated
  @Override
  public void iterateCommonNeighbors(int vertexId, int vertexId2, int from, LocalCommonNeighborContext helper) {
    // The helper must be an IndexedCommonNeighborIterator, or the cast throws ClassCastException.
    throwIfMultiTable();
    IndexedCommonNeighborIterator cniIterator = (IndexedCommonNeighborIterator) helper;
    // Endpoints and minimum value are set before startSearch so the search runs with them.
    cniIterator.setSourceAndDestination(vertexId, vertexId2);
    cniIterator.setMinValue(from);
    cniIterator.startSearch();
  }

  @Deprecated
  public void overrideSemiSorted(boolean semiSorted) {
    getMainEdgeTable().overrideSemiSorted(semiSorted);
  }

  @Deprecated
  public void overrideReverseEdge(boolean reverseEdge) {
    getMainEdgeTable().overrideReverseEdge(reverseEdge);
  }

  @Deprecated
  public IdType getVertexKeyType() {
    return getMainVertexTable().getVertexKeyType();
  }

  @Deprecated
  public IdType getEdgeKeyType() {
    return getMainEdgeTable().getEdgeKeyType();
  }

  @Deprecated
  public void createEdgeKeyMapping(LongArray array) {
    getMainEdgeTable().createEdgeKeyMapping(array);
  }

  @Deprecated
  public void createBasicEdgeKeyMapping() {
    getMainEdgeTable().createBasicEdgeKeyMapping();
  }

  @Deprecated
  @Override
  public int vertexKeyToId(final Object key) {
    return getMainVertexTable().vertexKeyToId(key);
  }

  @Deprecated
  public int vertexKeyToId(long key) {
    return getMainVertexTable().vertexKeyToId(key);
  }

  @Deprecated
  public int vertexKeyToId(int key) {
    return getMainVertexTable().vertexKeyToId(key);
  }

  @Deprecated
  @Override
  public Object vertexIdToKey(final int id) {
    return getMainVertexTable().vertexIdToKey(id);
  }

  @Override
  public CommonNeighborStrategy getCommonNeighborStrategy() {
    // A new strategy object is created on every call.
    return new GmGraphCommonNeighborStrategy(this);
  }

  @Deprecated
  public long vertexIdToLongKey(int id) {
    return getMainVertexTable().vertexIdToLongKey(id);
  }

  @Deprecated
  public int vertexIdToIntKey(int id) {
    return getMainVertexTable().vertexIdToIntKey(id);
  }

  @Deprecated
  public long edgeKeyToId(final Object key) {
    return getMainEdgeTable().edgeKeyToId(key);
  }

  @Deprecated
  public Object edgeId2Key(long id) {
    return getMainEdgeTable().edgeId2Key(id);
  }

  @Deprecated
  public long edgeId2LongKey(long id) {
    return getMainEdgeTable().edgeId2LongKey(id);
  }

  @Deprecated
  public void edgeKeyToId(long key, long id) {
    getMainEdgeTable().edgeKeyToId(key, id);
  }

  @Deprecated
  public void edgeKeyToId(Long key, int id) {
    // A null key throws NullPointerException on unboxing. The int id is widened to long.
    getMainEdgeTable().edgeKeyToId(key.longValue(), id);
  }

  @Deprecated
  public long edgeKeyToId(final Object edgeKey, int source, int destination) {
    return getMainEdgeTable().edgeKeyToId(edgeKey, source, destination);
  }

  @Deprecated
  public void overrideVertexKeyMapping(VertexKeyMapping vertexKeyMapping) {
    getMainVertexTable().overrideVertexKeyMapping(vertexKeyMapping);
  }

  @Deprecated
  public void overrideERev2Idx(LongArray updatedERev2Idx) {
    getMainEdgeTable().overrideERev2Idx(updatedERev2Idx);
  }

  @Deprecated
  public void overrideVertexKeyMapping(VertexKeyMappingBuilder builder) {
    getMainVertexTable().overrideVertexKeyMapping(builder);
  }

  @Deprecated
  public void overrideEdgeKeyMapping(EdgeKeyMapping edgeKeyMapping) {
    getMainEdgeTable().overrideEdgeKeyMapping(edgeKeyMapping);
  }

  @Deprecated
  public final long begin(final int idx) {
    return getMainEdgeTable().begin(idx);
  }

  @Deprecated
  public final void begin(int idx, long val) {
    getMainEdgeTable().begin(idx, val);
  }

  @Deprecated
  public final int nodeIdx(final long idx) {
    return getMainEdgeTable().nodeIdx(idx);
  }

  @Deprecated
  public final void nodeIdx(long idx, int val) {
    getMainEdgeTable().nodeIdx(idx, val);
  }

  @Deprecated
  public int nodeIdxSrc(final long idx) {
    return getMainEdgeTable().nodeIdxSrc(idx);
  }

  @Deprecated
  public int getEdgeSource(final long edgeId) {
    return getMainEdgeTable().getEdgeSource(edgeId);
  }

  @Deprecated
  public int getEdgeDestination(final long edgeId) {
    return getMainEdgeTable().getEdgeDestination(edgeId);
  }

  @Deprecated
  int nodeIdxSrc2(final long idx) {
    return getMainEdgeTable().nodeIdxSrc2(idx);
  }

  @Deprecated
  public final long rBegin(final int idx) {
    // Reads the reverse begin array of the main edge table directly.
    return getRBegin().get(idx);
  }

  @Deprecated
  public final void rBegin(int idx, long val) {
    getMainEdgeTable().rBegin(idx, val);
  }

  @Deprecated
  public int rNodeIdx(final long idx) {
    return getRNodeIdx().get(idx);
  }

  @Deprecated
  public void rNodeIdx(long idx, int val) {
    getMainEdgeTable().rNodeIdx(idx, val);
  }

  @Deprecated
  public int rNodeIdxSrc(long idx) {
    // Maps the reverse edge index to its forward index through e_rev2idx and reads the forward
    // nodeIdx entry there.
    return nodeIdx(e_rev2idx(idx));
  }

  @Deprecated
  public void rNodeIdxSrc(long idx, int val) {
    // Writes into the forward nodeIdx array at the position that e_rev2idx gives for the reverse
    // index.
    nodeIdx(e_rev2idx(idx), val);
  }

  @Deprecated
  public long e_rev2idx(final long idx) {
    return getMainEdgeTable().eRev2Idx(idx);
  }

  @Deprecated
  public void e_rev2idx(long idx, long val) {
    getMainEdgeTable().eRev2Idx(idx, val);
  }

  @Deprecated
  public long e_idx2idx(final long idx) {
    return getMainEdgeTable().eIdx2Idx(idx);
  }

  @Deprecated
  public void e_idx2idx(long idx, long val) {
    getMainEdgeTable().eIdx2Idx(idx, val);
  }

  @Deprecated
  public void releaseSemiSortingMetaData() {
    getMainEdgeTable().releaseSemiSortingMetaData();
  }

  @Override
  public void close() {
    if (isResourceOwner) {
    }
    AutoCloseableHelper.closeAll(
        getVertexTables(),
        getEdgeTables()
    );
  }

  /**
   * Re-orders the edge lists of all edge tables such that they are semi-sorted.
   */
  public void doSemiSort() {
    // Every edge table is sorted, whereas the deprecated overload below sorts only the main table.
    for (GmEdgeTable edgeTable : getEdgeTables()) {
      edgeTable.doSemiSort();
    }
  }

  @Deprecated
  public void doSemiSort(ObjectHolder<GmStringProperty> edgeLabel, List<GmProperty<?>> properties) {
    getMainEdgeTable().doSemiSort(edgeLabel, properties);
  }

  @Deprecated
  public void updateEdgeProperties(List<GmProperty<?>> properties, LongArray array) {
    getMainEdgeTable().updateEdgeProperties(properties, array);
  }

  @Deprecated
  public void updateEdgeProperties(List<GmProperty<?>> properties, EdgeProperty mapping) {
    getMainEdgeTable().updateEdgeProperties(properties, mapping);
  }

  @Deprecated
  public void updateEdgeKeyMapping(LongArray array) {
    getMainEdgeTable().updateEdgeKeyMapping(array);
  }

  @Deprecated
  public void updateEdgeLabelAndProperties(ObjectHolder<GmStringProperty> edgeLabel, List<GmProperty<?>> properties) {
    getMainEdgeTable().updateEdgeLabelAndProperties(edgeLabel, properties);
  }

  @Deprecated
  public boolean hasEdgeTo(final int source, final int destination) {
    return getMainEdgeTable().hasEdgeTo(source, destination);
  }

  /**
   * Get a random node
   *
   * @return a random vertex ID
   */
  @Deprecated
  public int randomNode() {
    return getMainVertexTable().randomVertex();
  }

  /**
   * Get a random node
   *
   * @param rand: a random number generator
   * @return a random vertex ID
   */
  @Deprecated
  public int randomNode(PgxRandom rand) {
    return getMainVertexTable().randomVertex(rand);
  }

  /**
   * Get a random edge.
   *
   * @return a random edge ID
   */
  @Deprecated
  public long randomEdge() {
    return getMainEdgeTable().randomEdge();
  }

  @Deprecated
  public long randomEdge(PgxRandom rand) {
    return getMainEdgeTable().randomEdge(rand);
  }

  /**
   * Return a randomly chosen neighbor of vertex.
   *
   * @param n    vertex ID
   * @return a random neighbor node ID
   */
  @Deprecated
  public int pickRandomNeighbor(int n) {
    return getMainEdgeTable().pickRandomNeighbor(n);
  }

  @Deprecated
  public int pickRandomNeighbor(int n, PgxRandom rand) {
    return getMainEdgeTable().pickRandomNeighbor(n, rand);
  }

  /**
   * Optimizes all vertex and edge tables of this graph.
   */
  public void optimize() {
    getVertexTables().forEach(GmVertexTable::optimize);
    getEdgeTables().forEach(GmEdgeTable::optimize);
  }

  @Override
  public void makeReverseEdges() {
    // Builds reverse edges for each edge table, not only the main one.
    for (GmEdgeTable edgeTable : getEdgeTables()) {
      edgeTable.makeReverseEdges();
    }
  }

  @Deprecated
  public boolean isNeighbor(final int source, final int destination) {
    return getMainEdgeTable().isNeighbor(source, destination);
  }

  /**
   * Check if the graph has any edges marked as directed.
   *
   * @return true if at least one of the edge tables of this graph is directed
   */
  public boolean isDirected() {
    // A graph without edge tables is neither directed nor undirected, so it is not mixed either.
    boolean directed = false;
    for (GmEdgeTable edgeTable : getEdgeTables()) {
      directed = directed || edgeTable.isDirected();
    }
    return directed;
  }

  /**
   * Check if the graph has any edges marked as undirected.
   *
   * @return true if at least one of the edge tables of this graph is undirected
   */
  public boolean isUndirected() {
    boolean undirected = false;
    for (GmEdgeTable edgeTable : getEdgeTables()) {
      undirected = undirected || !edgeTable.isDirected();
    }
    return undirected;
  }

  /**
   * Check if the graph has both edges marked as directed and edges marked as undirected.
   *
   * @return true if there is at least one edge table that directed and another one that is
   * undirected
   */
  public boolean isMixed() {
    // True only with at least two edge tables that differ in directedness.
    return isDirected() && isUndirected();
  }

  @Override
  public long getSizeInBytes() {
    // Total of topology and key-mapping sizes over all vertex and edge tables.
    return getTopologySizeInBytes() + getKeyMappingSizeInBytes();
  }

  public long getTopologySizeInBytes() {
    long nodeTablesSize = 0;
    for (GmVertexTable nodeTable : getVertexTables()) {
      nodeTablesSize += nodeTable.getSizeInBytes();
    }
    long edgeTablesSize = 0;
    for (GmEdgeTable edgeTable : getEdgeTables()) {
      edgeTablesSize += edgeTable.getSizeInBytes();
    }
    return nodeTablesSize + edgeTablesSize;
  }

  public long getKeyMappingSizeInBytes() {
    long nodeTablesSize = 0;
    for (GmVertexTable nodeTable : getVertexTables()) {
      nodeTablesSize += nodeTable.getKeyMappingSizeInBytes();
    }
    long edgeTablesSize = 0;
    for (GmEdgeTable edgeTable : getEdgeTables()) {
      edgeTablesSize += edgeTable.getKeyMappingSizeInBytes();
    }
    return nodeTablesSize + edgeTablesSize;
  }

  @Override
  @Deprecated
  public VertexKeyMapping getVertexKeyMapping() {
    return getMainVertexTable().getVertexKeyMapping();
  }

  @Deprecated
  public EdgeKeyMapping getEdgeKeyMapping() {
    return getMainEdgeTable().getEdgeKeyMapping();
  }

  @Deprecated
  public LongArray getBegin() {
    return getMainEdgeTable().getBegin();
  }

  @Deprecated
  public LongArray getERev2Idx() {
    return getMainEdgeTable().getERev2Idx();
  }

  @Deprecated
  public LongArray getEIdx2Idx() {
    return getMainEdgeTable().getEIdx2Idx();
  }

  @Deprecated
  public IntArray getNodeIdx() {
    return getMainEdgeTable().getNodeIdx();
  }

  @Deprecated
  public IntArray getRNodeIdx() {
    return getMainEdgeTable().getRNodeIdx();
  }

  @Deprecated
  public String vertexToString(final int vertex) {
    return getMainVertexTable().vertexToString(vertex);
  }

  @Deprecated
  public String edgeToString(final long edge) {
    return getMainEdgeTable().edgeToString(edge);
  }

  @Deprecated
  public LongArray getRBegin() {
    return getMainEdgeTable().getRBegin();
  }

  @Deprecated
  @Override
  public long outDegree(int node) {
    return getMainVertexTable().outDegree(node);
  }

  @Deprecated
  @Override
  public long inDegree(int node) {
    return getMainVertexTable().inDegree(node);
  }

  @Deprecated
  public LongIterable getEdgeId(int node1, int node2, Direction direction) {
    return getMainEdgeTable().getEdgeId(node1, node2, direction);
  }

  @Deprecated
  protected long getEdgeIdx(final IntArray nodeArray, long start, long end, final int dest1) {
    return getMainEdgeTable().getEdgeIdx(nodeArray, start, end, dest1);
  }

  @Deprecated
  protected LongStream getEdgeStream(final int vertex, LongArray begin) {
    return getMainEdgeTable().getEdgeStream(vertex, begin);
  }

  @Deprecated
  public LongStream getEdgeIdStream(int vertex, Direction direction) {
    return getMainEdgeTable().getEdgeIdStream(vertex, direction);
  }

  @Deprecated
  public IntStream getNeighborIdStream(int vertex, Direction direction) {
    return getMainEdgeTable().getNeighborIdStream(vertex, direction);
  }

  @Deprecated

  public LongArray getBeginForDirection(Direction direction) {
    return getMainEdgeTable().getBeginForDirection(direction);
  }

  @Deprecated
  public IntArray getNodeIdxForDirection(Direction direction) {
    return getMainEdgeTable().getNodeIdxForDirection(direction);
  }

  @Deprecated
  public EdgeIdGetter getEdgeIdGetter() {
    return getMainEdgeTable().getEdgeIdGetter();
  }

  @Deprecated
  public EdgeIdGetter getEdgeIdGetter(Direction direction) {
    return getMainEdgeTable().getEdgeIdGetter(direction);
  }

  @Deprecated
  public KeyConverter getVertexKeyConverter() {
    return getMainVertexTable().getVertexKeyConverter();
  }

  @Deprecated
  public KeyConverter getEdgeKeyConverter() {
    return getMainEdgeTable().getEdgeKeyConverter();
  }

  public void validate() {
    // Vertex tables are validated before edge tables.
    for (GmVertexTable vertexTable : getVertexTables()) {
      vertexTable.validate();
    }
    for (GmEdgeTable edgeTable : getEdgeTables()) {
      edgeTable.validate();
    }
  }

  public interface EdgeIdGetter {
    long getEdgeId(long idx);

    static EdgeIdGetter identity() {
      // The position in the edge array is itself the edge id.
      return (i) -> i;
    }

    static EdgeIdGetter handleNil(EdgeIdGetter getter) {
      // -1 marks a missing edge and is passed through without calling the wrapped getter.
      return idx -> idx == -1 ? -1 : getter.getEdgeId(idx);
    }
  }
}
