/*
 * Holds the per-table adjacency data and the traversal bookkeeping for a breadth-first search over
 * a graph split into vertex tables and edge tables, where every vertex or edge is addressed by a
 * table index plus an index inside that table. The constructor caches, for each edge table, its
 * compressed adjacency arrays for the traversal direction and its reverse, and for each vertex
 * table the edge tables that leave or enter it. The neighbor and parent walks read those arrays,
 * while the visited, visited-level, parent and down-edge state is kept per table either in hash
 * maps or in dense arrays and bitsets, chosen by the small flags. A small table moves to dense
 * storage once its visited map grows past mapToArrayThreshold; the init*Structures methods then
 * copy the map entries across, and clearStructures returns every table to map storage while
 * keeping dense arrays for reuse. close releases the factory-allocated dense arrays.
 */
package oracle.pgx.runtime.bfs.impl;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableDictionary;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEdgeTableWithPropertiesDictionary;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableDictionary;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithPropertiesDictionary;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.bfs.TraversalContext;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.collection.set.EdgeHashSet;
import oracle.pgx.runtime.collection.set.EdgeSet;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.map.IntegerIntegerMap;
import oracle.pgx.runtime.map.IntegerLongMap;
import oracle.pgx.runtime.map.SimpleIntegerIntegerMap;
import oracle.pgx.runtime.map.SimpleIntegerLongMap;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.bitset.AtomicIntBitSet;
import oracle.pgx.runtime.util.bitset.IntBitSet;
import oracle.pgx.runtime.util.bitset.JavaIntBitSet;
import oracle.pgx.runtime.util.bitset.JavaLongBitSet;
import oracle.pgx.runtime.util.bitset.LongBitSet;

/**
 * Implementation of a traversal context which supports heterogeneous graphs.
 */
public class HeterogeneousTraversalContext extends TraversalContext implements MemoryResource {
  private static final int INVALID_TABLE = -1;

  private final int numVertexTables;
  private final int numEdgeTables;

  private final int[] verticesPerTable;
  private final long[] edgesPerTable;

  /**
   * Vertex-table codeword of the target and origin of each edge table, taken with respect to the
   * traversal direction, so following an edge in edge table e always leads into vertex table
   * destinationTable[e].
   */
  protected final int[] destinationTable;
  protected final int[] sourceTable;
  /**
   * Compressed adjacency per edge table: the edges of vertex v in the traversal direction occupy
   * positions begin[e][v] up to but not including begin[e][v + 1], where nodeIdx gives the
   * neighbor and edgeIdGetter the edge id; the r-prefixed arrays hold the same layout for the
   * opposite direction.
   */
  protected final LongArray[] begin;
  protected final LongArray[] rBegin;
  protected final IntArray[] nodeIdx;
  protected final IntArray[] rNodeIdx;
  protected final GmGraph.EdgeIdGetter[] edgeIdGetter;
  protected final GmGraph.EdgeIdGetter[] rEdgeIdGetter;

  private final GmVertexTableWithPropertiesDictionary vertexTableWithPropertiesDictionary;
  private final GmEdgeTableWithPropertiesDictionary edgeTableWithPropertiesDictionary;

  /**
   * Indexed by vertex-table codeword; each list holds the edge-table codewords in which that
   * vertex table is the source (forward) or the destination (reverse) for the traversal direction.
   */
  protected final IntList[] forwardEdgeTables;
  protected final IntList[] reverseEdgeTables;


  /**
   * Map-based state used while a table is small, keyed by vertex index inside the table; the
   * matching dense structures below are allocated lazily by the init*Structures methods.
   */
  private IntegerIntegerMap[] visitedLevelSmall;
  private IntBitSet[] visitedLarge;
  private IntArray[] visitedLevelLarge;

  private EdgeSet[] downEdgeSmall;
  private LongBitSet[] downEdgeLarge;

  private IntegerIntegerMap[] parentVertexTableSmall;
  private IntegerIntegerMap[] parentVertexSmall;
  private IntegerIntegerMap[] parentEdgeTableSmall;
  private IntegerLongMap[] parentEdgeSmall;

  private IntArray[] parentVertexTableLarge;
  private IntArray[] parentVertexLarge;
  private IntArray[] parentEdgeTableLarge;
  private LongArray[] parentEdgeLarge;

  /**
   * small is indexed by vertex table and smallEdge by edge table; smallEdge exists only when down
   * edges are saved.
   */
  private boolean[] small;
  private boolean[] smallEdge;



  /**
   * Reads every table size, adjacency array and table relation up front, so later lookups are
   * plain array accesses by table index; the parent and down-edge containers are only allocated
   * when the matching save flag is set.
   */
  public HeterogeneousTraversalContext(GmGraphWithProperties graph, Direction direction, boolean saveParentVertex, boolean saveParentEdge, boolean saveVisitedLevel,
      boolean saveDownEdge, boolean parallel, int mapToArrayThreshold, DataStructureFactory dataStructureFactory) {
    super(graph, direction, saveParentVertex, saveParentEdge, saveVisitedLevel, saveDownEdge, parallel, mapToArrayThreshold, dataStructureFactory);

    this.numEdgeTables = graph.getEdgeTables().size();
    this.edgesPerTable = new long[numEdgeTables];
    this.destinationTable = new int[numEdgeTables];
    this.sourceTable = new int[numEdgeTables];

    this.numVertexTables = graph.getVertexTables().size();
    this.verticesPerTable = new int[numVertexTables];

    this.begin = new LongArray[numEdgeTables];
    this.rBegin = new LongArray[numEdgeTables];
    this.nodeIdx = new IntArray[numEdgeTables];
    this.rNodeIdx = new IntArray[numEdgeTables];
    this.edgeIdGetter = new GmGraph.EdgeIdGetter[numEdgeTables];
    this.rEdgeIdGetter = new GmGraph.EdgeIdGetter[numEdgeTables];

    this.forwardEdgeTables = new IntList[numVertexTables];
    this.reverseEdgeTables = new IntList[numVertexTables];

    final GmVertexTableDictionary vertexTableDictionary = graph.getGraph().getVertexTableDictionary();
    this.vertexTableWithPropertiesDictionary = graph.getVertexTableWithPropertiesDictionary();

    final GmEdgeTableDictionary edgeTableDictionary = graph.getGraph().getEdgeTableDictionary();
    this.edgeTableWithPropertiesDictionary = graph.getEdgeTableWithPropertiesDictionary();

    for (int i = 0; i < numVertexTables; i++) {
      final GmVertexTable table = graph.getVertexTables().get(i).getVertexTable();
      verticesPerTable[i] = table.numVertices();
    }

    final Direction reverseDirection = direction.inverse();
    for (int i = 0; i < numEdgeTables; i++) {
      final GmEdgeTable table = graph.getEdgeTables().get(i).getEdgeTable();

      edgesPerTable[i] = table.numEdges();
      // These codewords are used later as array indices and as list positions in getVertexTable
      // and getEdgeTable, so the dictionaries must number the tables in the same order as the
      // graph's table lists.
      destinationTable[i] = vertexTableDictionary.getCodeWord(table.getDestinationTableForDirection(direction));
      sourceTable[i] = vertexTableDictionary.getCodeWord(table.getSourceTableForDirection(direction));

      begin[i] = table.getBeginForDirection(direction);
      nodeIdx[i] = table.getNodeIdxForDirection(direction);
      edgeIdGetter[i] = table.getEdgeIdGetter(direction);

      // The reverse arrays are read only by testExistsParent, which looks for edges entering a
      // vertex.
      rBegin[i] = table.getBeginForDirection(reverseDirection);
      rNodeIdx[i] = table.getNodeIdxForDirection(reverseDirection);
      rEdgeIdGetter[i] = table.getEdgeIdGetter(reverseDirection);
    }

    for (int i = 0; i < numVertexTables; i++) {
      final GmVertexTable table = graph.getVertexTables().get(i).getVertexTable();
      // Edge tables come back as objects and are mapped to their codewords, so forEachNeighbor can
      // index the cached arrays directly.
      forwardEdgeTables[i] = table.getEdgeTablesWhereSourceForDirection(direction).stream().map(edgeTableDictionary::getCodeWord).collect(
          Collectors.toCollection(IntArrayList::new));
      reverseEdgeTables[i] = table.getEdgeTablesWhereDestinationForDirection(direction).stream().map(edgeTableDictionary::getCodeWord).collect(
          Collectors.toCollection(IntArrayList::new));
    }

    // Visited-level maps are created for every vertex table whether or not levels are saved,
    // because hasVisited in small mode tests membership in these maps.
    visitedLevelSmall = new IntegerIntegerMap[numVertexTables];
    if (saveDownEdge) {
      downEdgeSmall = new EdgeSet[numEdgeTables];
    }

    if (saveParentVertex) {
      parentVertexSmall = new IntegerIntegerMap[numVertexTables];
      parentVertexTableSmall = new IntegerIntegerMap[numVertexTables];
    }
    if (saveParentEdge) {
      parentEdgeSmall = new IntegerLongMap[numVertexTables];
      parentEdgeTableSmall = new IntegerIntegerMap[numVertexTables];
    }
    small = new boolean[numVertexTables];

    if (saveDownEdge) {
      smallEdge = new boolean[numEdgeTables];
    }

    // Every table starts with small set to false, so dense structures are used until setSmall or
    // clearStructures switches a table to map storage.
    for (int i = 0; i < numVertexTables; i++) {
      visitedLevelSmall[i] = new SimpleIntegerIntegerMap(INVALID_TABLE, -2);
      if (saveParentVertex) {
        parentVertexSmall[i] = new SimpleIntegerIntegerMap(INVALID_TABLE, -1);
        parentVertexTableSmall[i] = new SimpleIntegerIntegerMap(-1, -1);
      }
      if (saveParentEdge) {
        parentEdgeSmall[i] = new SimpleIntegerLongMap(-1, -1L);
        parentEdgeTableSmall[i] = new SimpleIntegerIntegerMap(-1, -1);
      }
      small[i] = false;
    }
    if (saveDownEdge) {
      for (int i = 0; i < numEdgeTables; i++) {
        downEdgeSmall[i] = new EdgeHashSet();
        smallEdge[i] = false;
      }
    }
  }

  @Override
  public int getNumVertexTables() {
    return numVertexTables;
  }

  @Override
  public int getNumEdgeTables() {
    return numEdgeTables;
  }

  @Override
  public int getNumVertices(int table) {
    return verticesPerTable[table];
  }

  @Override
  public long getNumEdges(final int table) {
    return edgesPerTable[table];
  }

  @Override
  public int getVertexTableIndex(final GmVertexTableWithProperties table) {
    return vertexTableWithPropertiesDictionary.getCodeWord(table);
  }

  @Override
  public int getEdgeTableIndex(final GmEdgeTableWithProperties table) {
    return edgeTableWithPropertiesDictionary.getCodeWord(table);
  }

  @Override
  public GmVertexTableWithProperties getVertexTable(final int index) {
    // The unchecked cast relies on the graph's table collection being a List; index is the table's
    // codeword.
    return ((List<GmVertexTableWithProperties>) graph.getVertexTables()).get(index);
  }

  @Override
  public GmEdgeTableWithProperties getEdgeTable(final int index) {
    return ((List<GmEdgeTableWithProperties>) graph.getEdgeTables()).get(index);
  }

  @Override
  public int getDestinationTable(final int edgeTable) {
    return destinationTable[edgeTable];
  }

  @Override
  public int getSourceTable(final int edgeTable) {
    return sourceTable[edgeTable];
  }

  public IntList getForwardEdgeTables(final int table) {
    return forwardEdgeTables[table];
  }

  public IntList getReverseEdgeTables(final int table) {
    return reverseEdgeTables[table];
  }

  @Override
  public long getBegin(final int table, final int vertex) {
    return begin[table].get(vertex);
  }

  @Override
  public long getReverseBegin(final int table, final int vertex) {
    return rBegin[table].get(vertex);
  }

  @Override
  public int getDestinationVertex(final int table, final long edge) {
    return nodeIdx[table].get(edge);
  }

  @Override
  public int getSourceVertex(final int table, final long edge) {
    return rNodeIdx[table].get(edge);
  }

  @Override
  public long getEdgeId(final int table, final long edge) {
    return edgeIdGetter[table].getEdgeId(edge);
  }

  @Override
  public long getReverseEdgeId(final int table, final long edge) {
    return rEdgeIdGetter[table].getEdgeId(edge);
  }

  @Override
  public void forEachVertex(final VertexTableCallback<VertexIteratorCallback> callback) {
    // Builds one parallel loop per vertex table from the dictionary entries: the outer callback
    // receives the table and its codeword and returns the per-segment callback, and the loop
    // covers vertex indices 0 up to that table's vertex count. All the loops are handed to
    // Parallel.allForEachIntLoops together.
    Parallel.allForEachIntLoops(vertexTableWithPropertiesDictionary.getObjectToCodeWord().object2IntEntrySet().stream().map(entry -> {
      final VertexIteratorCallback vertexIteratorCallback = callback.accept(entry.getKey(), entry.getIntValue());
      return new ThreadPool.ForEachInt(verticesPerTable[entry.getIntValue()]) {
        @Override
        public void doSegment(final int from, final int to) throws InterruptedException {
          vertexIteratorCallback.accept(from, to);
        }
      };
    }).collect(Collectors.toList()));
  }

  /**
   * Visits every outgoing edge of the vertex across all edge tables leaving its vertex table,
   * passing both table objects and codewords to the callback.
   */
  @Override
  public void forEachNeighbor(final int vertexTableIndex,
                              final int vertex,
                              final NeighborCallback callback) throws InterruptedException {
    for (final int edgeTableIndex : forwardEdgeTables[vertexTableIndex]) {
      final int neighborTableIndex = destinationTable[edgeTableIndex];
      final GmEdgeTableWithProperties edgeTable = getEdgeTable(edgeTableIndex);
      final GmVertexTableWithProperties neighborTable = getVertexTable(neighborTableIndex);

      final long start = begin[edgeTableIndex].get(vertex);
      // Reading vertex + 1 requires each begin array to hold one more entry than the source table
      // has vertices. For example, with begin = [0, 2, 5] vertex 1 visits positions 2, 3 and 4.
      final long end = begin[edgeTableIndex].get(vertex + 1);
      final IntArray tableNodeIdx = nodeIdx[edgeTableIndex];
      final GmGraph.EdgeIdGetter tableEdgeIdGetter = edgeIdGetter[edgeTableIndex];

      for (long idx = start; idx < end; idx += 1) {
        final int neighbor = tableNodeIdx.get(idx);
        final long edge = tableEdgeIdGetter.getEdgeId(idx);
        callback.accept(vertexTableIndex, vertex, neighborTable, neighborTableIndex, neighbor, edgeTable, edgeTableIndex, edge);
      }
    }
  }

  /**
   * Same walk as forEachNeighbor, but each callback receives the running count and returns its new
   * value; the count starts at 0 and the final value is returned, so a vertex with no outgoing
   * edges yields 0.
   */
  @Override
  public int accumulateForEachNeighbor(int vertexTableIndex, int vertex, NeighborCallbackWithLocalUpdate callback) throws InterruptedException {
    int count = 0;
    for (final int edgeTableIndex : forwardEdgeTables[vertexTableIndex]) {
      final int neighborTableIndex = destinationTable[edgeTableIndex];
      final GmEdgeTableWithProperties edgeTable = getEdgeTable(edgeTableIndex);
      final GmVertexTableWithProperties neighborTable = getVertexTable(neighborTableIndex);

      final long start = begin[edgeTableIndex].get(vertex);
      final long end = begin[edgeTableIndex].get(vertex + 1);
      final IntArray tableNodeIdx = nodeIdx[edgeTableIndex];
      final GmGraph.EdgeIdGetter tableEdgeIdGetter = edgeIdGetter[edgeTableIndex];

      for (long idx = start; idx < end; idx += 1) {
        final int neighbor = tableNodeIdx.get(idx);
        final long edge = tableEdgeIdGetter.getEdgeId(idx);
        count = callback.accept(count, vertexTableIndex, vertex, neighborTable, neighborTableIndex, neighbor, edgeTable, edgeTableIndex, edge);
      }
    }
    return count;
  }

  /**
   * Walks the edges entering the vertex through the reverse arrays and stops at the first parent
   * for which the predicate holds; returns false if no entering edge matches, including when the
   * vertex has none.
   */
  @Override
  public boolean testExistsParent(final int vertexTableIndex,
                                  final int vertex,
                                  final ParentPredicate predicate) {
    for (final int edgeTableIndex : reverseEdgeTables[vertexTableIndex]) {
      final int parentTableIndex = sourceTable[edgeTableIndex];

      final long start = rBegin[edgeTableIndex].get(vertex);
      final long end = rBegin[edgeTableIndex].get(vertex + 1);
      final IntArray tableRNodeIdx = rNodeIdx[edgeTableIndex];
      final GmGraph.EdgeIdGetter tableREdgeIdGetter = rEdgeIdGetter[edgeTableIndex];

      for (long idx = start; idx < end; idx += 1) {
        final int parent = tableRNodeIdx.get(idx);
        final long edge = tableREdgeIdGetter.getEdgeId(idx);
        if (predicate.test(vertexTableIndex, vertex, parentTableIndex, parent, edgeTableIndex, edge)) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public boolean hasVisited(final int table, final int vertex) {
    // In small mode membership in the level map means visited; otherwise the dense bitset is
    // consulted.
    if (small[table]) {
      return visitedLevelSmall[table].hasKey(vertex);
    } else {
      return hasVisitedLarge(table, vertex);
    }
  }

  @Override
  public boolean hasVisitedLarge(final int table, final int vertex) {
    return visitedLarge[table].get(vertex);
  }

  /**
   * Unvisited vertices read as -2 in the dense array because initVisitedStructures fills it with
   * -2 before copying the visited vertices in.
   */
  @Override
  public int getVisitedLevel(final int table, final int node) {
    if (saveVisitedLevel) {
      if (small[table]) {
        return visitedLevelSmall[table].get(node);
      } else {
        return visitedLevelLarge[table].get(node);
      }
    } else {
      // With saveVisitedLevel = false, the visited level is returned as -2.
      return -2;
    }
  }

  /**
   * In small mode the level is always stored in the map, even when levels are not saved, because
   * the map also records that the vertex was visited.
   */
  @Override
  public void markAsVisited(final int table, final int vertex, final int currentLevel) {
    if (small[table]) {
      visitedLevelSmall[table].put(vertex, currentLevel);
      // The check runs after the put, so with a threshold of 100 the 101st distinct vertex
      // triggers initStructures(table) for this table; the table's existing map entries are then
      // carried into dense storage by the init methods.
      if (visitedLevelSmall[table].size() > mapToArrayThreshold) {
        initStructures(table);
      }
    } else {
      markAsVisitedLarge(table, vertex, currentLevel);
    }
  }

  @Override
  public void markAsVisitedLarge(final int table, final int vertex, final int currentLevel) {
    visitedLarge[table].set(vertex);
    setVisitedLevel(table, vertex, currentLevel);
  }

  /**
   * Reads only the dense bitset and returns whatever its set call reports, so the table's visited
   * structures must already be initialized.
   */
  @Override
  public boolean tryMarkAsVisited(final int table, final int node) {
    return visitedLarge[table].set(node);
  }

  /**
   * Only the dense array is written; in small mode markAsVisited stores the level in the map
   * itself.
   */
  @Override
  public void setVisitedLevel(final int table, final int vertex, final int currentLevel) {
    if (saveVisitedLevel) {
      visitedLevelLarge[table].set(vertex, currentLevel);
    }
  }

  /**
   * Down edges are recorded per edge table and indexed by position within that table.
   */
  @Override
  public boolean hasVisitedEdge(final int table, final long edge) {
    assert saveDownEdge;
    if (smallEdge[table]) {
      return downEdgeSmall[table].contains(edge);
    } else {
      return downEdgeLarge[table].get(edge);
    }
  }

  /**
   * Does nothing when down edges are not saved, so callers need not check the flag.
   */
  @Override
  public void markAsVisitedEdge(final int table, final long edge) {
    if (saveDownEdge) {
      if (smallEdge[table]) {
        downEdgeSmall[table].add(edge);
      } else {
        markAsVisitedEdgeLarge(table, edge);
      }
    }
  }

  @Override
  public void markAsVisitedEdgeLarge(final int table, final long edge) {
    if (saveDownEdge) {
      downEdgeLarge[table].set(edge);
    }
  }

  /**
   * Reads the stored value without checking saveParentVertex, so the containers for that flag must
   * exist.
   */
  @Override
  public int getParentVertexTable(final int table, final int vertex) {
    if (small[table]) {
      return parentVertexTableSmall[table].get(vertex);
    } else {
      return parentVertexTableLarge[table].get(vertex);
    }
  }

  /**
   * Returns -1 when parent vertices are not tracked, which is also the fill value for a dense
   * entry with no parent.
   */
  @Override
  public int getParentVertex(final int table, final int vertex) {
    if (!saveParentVertex) {
      return -1;
    }
    if (small[table]) {
      return parentVertexSmall[table].get(vertex);
    } else {
      return parentVertexLarge[table].get(vertex);
    }
  }

  /**
   * Reads the stored value without checking saveParentEdge.
   */
  @Override
  public int getParentEdgeTable(final int table, final int vertex) {
    if (small[table]) {
      return parentEdgeTableSmall[table].get(vertex);
    } else {
      return parentEdgeTableLarge[table].get(vertex);
    }
  }

  @Override
  public long getParentEdge(final int table, final int vertex) {
    if (!saveParentEdge) {
      return -1;
    }
    if (small[table]) {
      return parentEdgeSmall[table].get(vertex);
    } else {
      return parentEdgeLarge[table].get(vertex);
    }
  }

  /**
   * Stores the parent's table together with its index, since a vertex index alone is ambiguous
   * across tables; each pair is written only when its save flag is set.
   */
  @Override
  public void setParent(final int vertexTable,
                        final int vertex,
                        final int parentVertexTable,
                        final int parentVertex,
                        final int parentEdgeTable,
                        final long parentEdge) {
    if (small[vertexTable]) {
      if (saveParentVertex) {
        parentVertexTableSmall[vertexTable].put(vertex, parentVertexTable);
        parentVertexSmall[vertexTable].put(vertex, parentVertex);
      }
      if (saveParentEdge) {
        parentEdgeTableSmall[vertexTable].put(vertex, parentEdgeTable);
        parentEdgeSmall[vertexTable].put(vertex, parentEdge);
      }
    } else {
      setParentLarge(vertexTable, vertex, parentVertexTable, parentVertex, parentEdgeTable, parentEdge);
    }
  }

  @Override
  public void setParentLarge(final int vertexTable,
                             final int vertex,
                             final int parentVertexTable,
                             final int parentVertex,
                             final int parentEdgeTable,
                             final long parentEdge) {
    if (saveParentVertex) {
      parentVertexTableLarge[vertexTable].set(vertex, parentVertexTable);
      parentVertexLarge[vertexTable].set(vertex, parentVertex);
    }
    if (saveParentEdge) {
      parentEdgeTableLarge[vertexTable].set(vertex, parentEdgeTable);
      parentEdgeLarge[vertexTable].set(vertex, parentEdge);
    }
  }

  @Override
  public boolean isSmall(final int table) {
    return small[table];
  }

  /**
   * Also sets the mode of every edge table leaving this vertex table, so down edges are stored in
   * the same kind of container as the vertices they start from.
   */
  @Override
  public void setSmall(final int table, final boolean value) {
    small[table] = value;
    if (saveDownEdge) {
      for (final int edgeTableId : forwardEdgeTables[table]) {
        smallEdge[edgeTableId] = value;
      }
    }
  }

  /**
   * Empties every map and switches every table to map storage; the dense arrays are left allocated
   * and are cleared or refilled when a table is initialized again.
   */
  @Override
  public void clearStructures() {
    Arrays.stream(visitedLevelSmall).forEach(GmMap::clear);
    if (saveParentVertex) {
      Arrays.stream(parentVertexSmall).forEach(GmMap::clear);
      Arrays.stream(parentVertexTableSmall).forEach(GmMap::clear);
    }
    if (saveParentEdge) {
      Arrays.stream(parentEdgeSmall).forEach(GmMap::clear);
      Arrays.stream(parentEdgeTableSmall).forEach(GmMap::clear);
    }
    Arrays.fill(small, true);
    if (saveDownEdge) {
      Arrays.stream(downEdgeSmall).forEach(EdgeSet::clear);
      Arrays.fill(smallEdge, true);
    }
  }

  @Override
  public void initStructures() {
    for (int i = 0; i < numVertexTables; i++) {
      initStructures(i);
    }
  }

  /**
   * Allocates the outer array once and each table's bitset on first use, picking an atomic bitset
   * for parallel traversals; a table initialized again has its bits cleared instead of being
   * reallocated.
   */
  @Override
  public final void initVisitedStructures(final int table) {
    final int numVertexTables = getNumVertexTables();
    final int numVertices = getNumVertices(table);

    if (visitedLarge == null) {
      visitedLarge = new IntBitSet[numVertexTables];
    }
    if (visitedLarge[table] == null) {
      if (parallel) {
        visitedLarge[table] = new AtomicIntBitSet(numVertices);
      } else {
        visitedLarge[table] = new JavaIntBitSet(numVertices);
      }
    } else {
      //reset all bits
      visitedLarge[table].clearAll();
    }

    if (saveVisitedLevel) {
      if (visitedLevelLarge == null) {
        visitedLevelLarge = new IntArray[numVertexTables];
      }
      if (visitedLevelLarge[table] == null) {
        // Allocated without initialization because the parallel loop below writes -2 to every slot
        // on each call.
        visitedLevelLarge[table] = dataStructureFactory.allocateIntArray(numVertices, Initialize.NO_INIT);
      }
      Parallel.foreach(new ThreadPool.ForEachInt(numVertices) {
        @Override
        public void doSegment(final int from, final int to) {
          for (int i = from; i < to; i++) {
            visitedLevelLarge[table].set(i, -2);
          }
        }
      });
    }

    // carry over the vertices already visited in the small map
    visitedLevelSmall[table].keySet().forEach((IntConsumer) u -> {
      visitedLarge[table].set(u);
      if (saveVisitedLevel) {
        final int level = visitedLevelSmall[table].get(u);
        visitedLevelLarge[table].set(u, level);
      }
    });
  }

  /**
   * Sets up a dense bitset for each edge table leaving the vertex table, sized by that table's
   * edge count, and copies in the edges already held in the edge table's hash set.
   */
  @Override
  public void initSaveDownEdgeStructures(int vertexTable) {
    for (final int edgeTable : forwardEdgeTables[vertexTable]) {
      final int numEdgeTables = getNumEdgeTables();
      final long numEdges = getNumEdges(edgeTable);

      if (downEdgeLarge == null) {
        downEdgeLarge = new LongBitSet[numEdgeTables];
      }
      if (downEdgeLarge[edgeTable] == null) {
        downEdgeLarge[edgeTable] = new JavaLongBitSet(numEdges);
      } else {
        //reset all bits
        downEdgeLarge[edgeTable].clearAll();
      }
      final EdgeIterator iterator = ((EdgeCollection) downEdgeSmall[edgeTable]).iterator();
      while (iterator.hasNext()) {
        downEdgeLarge[edgeTable].set(iterator.nextEdge());
      }
    }
  }

  /**
   * Fills the dense parent-edge and parent-edge-table arrays with -1 (no parent) on every call,
   * then copies the entries of the small maps over that fill, so a reused table starts empty apart
   * from those carried-over parents.
   */
  @Override
  public void initSaveParentEdgeStructures(int table) {
    final int numVertexTables = getNumVertexTables();
    final int numVertices = getNumVertices(table);

    if (parentEdgeLarge == null) {
      parentEdgeLarge = new LongArray[numVertexTables];
    }
    if (parentEdgeLarge[table] == null) {
      parentEdgeLarge[table] = dataStructureFactory.allocateLongArray(numVertices, Initialize.NO_INIT);
    }
    ArrayUtils.fillParallel(parentEdgeLarge[table], -1L);
    parentEdgeSmall[table].keySet().forEach((IntConsumer) vertex -> parentEdgeLarge[table].set(vertex, parentEdgeSmall[table].get(vertex)));
    if (parentEdgeTableLarge == null) {
      parentEdgeTableLarge = new IntArray[numVertexTables];
    }
    if (parentEdgeTableLarge[table] == null) {
      parentEdgeTableLarge[table] = dataStructureFactory.allocateIntArray(numVertices, Initialize.NO_INIT);
    }
    ArrayUtils.fillParallel(parentEdgeTableLarge[table], -1);
    parentEdgeTableSmall[table].keySet().forEach((IntConsumer) t -> parentEdgeTableLarge[table].set(t, parentEdgeTableSmall[table].get(t)));
  }

  /**
   * Same pattern as initSaveParentEdgeStructures for parent vertices and their tables: lazy
   * allocation, a -1 fill, then the small-map entries copied over it.
   */
  @Override
  public void initSaveParentVertexStructures(int table) {
    final int numVertexTables = getNumVertexTables();
    final int numVertices = getNumVertices(table);

    if (parentVertexLarge == null) {
      parentVertexLarge = new IntArray[numVertexTables];
    }
    if (parentVertexLarge[table] == null) {
      parentVertexLarge[table] = dataStructureFactory.allocateIntArray(numVertices, Initialize.NO_INIT);
    }
    ArrayUtils.fillParallel(parentVertexLarge[table], -1);
    parentVertexSmall[table].keySet().forEach((IntConsumer) vertex -> parentVertexLarge[table].set(vertex, parentVertexSmall[table].get(vertex)));
    if (parentVertexTableLarge == null) {
      parentVertexTableLarge = new IntArray[numVertexTables];
    }
    if (parentVertexTableLarge[table] == null) {
      parentVertexTableLarge[table] = dataStructureFactory.allocateIntArray(numVertices, Initialize.NO_INIT);
    }
    ArrayUtils.fillParallel(parentVertexTableLarge[table], -1);
    parentVertexTableSmall[table].keySet().forEach((IntConsumer) t -> parentVertexTableLarge[table].set(t, parentVertexTableSmall[table].get(t)));
  }

  /**
   * Closes only the dense level and parent arrays obtained from the data structure factory; each
   * group is skipped if it was never allocated.
   */
  @Override
  public void close() {
    if (visitedLevelLarge != null) {
      AutoCloseableHelper.closeAll(visitedLevelLarge);
    }
    if (parentEdgeTableLarge != null) {
      AutoCloseableHelper.closeAll(parentEdgeTableLarge);
    }
    if (parentEdgeLarge != null) {
      AutoCloseableHelper.closeAll(parentEdgeLarge);
    }
    if (parentVertexTableLarge != null) {
      AutoCloseableHelper.closeAll(parentVertexTableLarge);
    }
    if (parentVertexLarge != null) {
      AutoCloseableHelper.closeAll(parentVertexLarge);
    }
  }
}
