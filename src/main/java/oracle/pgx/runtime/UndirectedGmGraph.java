package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.Pair;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Representation of an undirected graph.
 * @deprecated This class is deprecated.
 */
@Deprecated
public final class UndirectedGmGraph extends GmGraph {
  /**
   * Creates an initial definition of one node table and one undirected edge table which can be used
   * to fill or override this graph.
   *
   * @param dataStructureFactory
   *          instance of {@link DataStructureFactory} which allocates underlying data structures
   */
  private static Pair<List<GmVertexTable>, List<GmEdgeTable>> getDefaultTableLists(
      DataStructureFactory dataStructureFactory) {

    // One vertex table serves as both the source and the destination of the single undirected edge
    // table.
    GmVertexTable vertexTable = new GmVertexTable(dataStructureFactory, true);
    List<GmVertexTable> vertexTables = new ArrayList<>();
    vertexTables.add(vertexTable);

    GmEdgeTable edgeTable = new GmUndirectedEdgeTable(dataStructureFactory, vertexTable,
        vertexTable, true);
    List<GmEdgeTable> edgeTables = new ArrayList<>();
    edgeTables.add(edgeTable);

    // Vertex tables come first and edge tables second, in the order the GmGraph constructor takes
    // them.
    return new Pair<>(vertexTables, edgeTables);
  }

  /**
   * Constructor.
   *
   * @param dataStructureFactory
   *          instance of {@link DataStructureFactory} which allocates underlying data structures
   */
  public UndirectedGmGraph(DataStructureFactory dataStructureFactory) {
    super(dataStructureFactory, getDefaultTableLists(dataStructureFactory));
  }

  @Override
  public void iterateNeighborsRev(int vertexId, NodeConsumer c) {
    // For undirected edges, reverse neighbors are the same as forward neighbors. This only holds
    // for the single-table layout, so multi-table graphs are rejected first.
    throwIfMultiTable();
    iterateNeighbors(vertexId, c);
  }

  @Override
  public void iterateNeighborsRev(int vertexId, NodeConsumerWithIndex c) {
    throwIfMultiTable();
    iterateNeighbors(vertexId, c);
  }

  /*
   * copy hook
   */

  /**
   * Copy graph with meta data.
   *
   * @param source
   *          source graph
   * @param copyNodeKey
   *          if {@code true} copy node key mapping from {@code source} else use empty new one
   * @param copyEdgeKey
   *          if {@code true} copy edge key mapping from {@code source} else use empty new one
   */
  private UndirectedGmGraph(
      DataStructureFactory dataStructureFactory,
      UndirectedGmGraph source,
      boolean copyNodeKey,
      boolean copyEdgeKey) {
    // This form passes no deepCopy flag; copy() uses it, while shallowCopy passes false through
    // the other constructor.
    super(dataStructureFactory, source, copyNodeKey, copyEdgeKey);
  }

  /**
   * Copy graph with meta data. This is mainly to be used for shallow copies.
   *
   * @param source
   *          source graph
   * @param copyNodeKey
   *          if {@code true} copy node key mapping from {@code source} else use empty new one
   * @param copyEdgeKey
   *          if {@code true} copy edge key mapping from {@code source} else use empty new one
   */
  private UndirectedGmGraph(
      DataStructureFactory dataStructureFactory,
      UndirectedGmGraph source,
      boolean copyNodeKey,
      boolean copyEdgeKey,
      boolean deepCopy) {
    super(dataStructureFactory, source, copyNodeKey, copyEdgeKey, deepCopy);
  }

  @Override
  public UndirectedGmGraph copy() {
    return copy(getArrayFactory());
  }

  @Override
  public UndirectedGmGraph copy(DataStructureFactory dataStructureFactory) {
    // Copies both node and edge key mappings by default.
    return copy(dataStructureFactory, true);
  }

  @Override
  public UndirectedGmGraph copy(DataStructureFactory dataStructureFactory, boolean copyKeyMappings) {
    // A single flag controls both the node key and the edge key mapping.
    return copy(dataStructureFactory, copyKeyMappings, copyKeyMappings);
  }

  @Override
  public UndirectedGmGraph copy(DataStructureFactory dataStructureFactory, boolean copyNodeKey,
      boolean copyEdgeKey) {
    return new UndirectedGmGraph(dataStructureFactory, this, copyNodeKey, copyEdgeKey);
  }

  @Override
  public UndirectedGmGraph shallowCopy() {
    return shallowCopy(getArrayFactory());
  }

  @Override
  public UndirectedGmGraph shallowCopy(DataStructureFactory dataStructureFactory) {
    return shallowCopy(dataStructureFactory, true);
  }

  @Override
  public UndirectedGmGraph shallowCopy(DataStructureFactory dataStructureFactory,
      boolean copyKeyMappings) {
    return shallowCopy(dataStructureFactory, copyKeyMappings, copyKeyMappings);
  }

  @Override
  public UndirectedGmGraph shallowCopy(DataStructureFactory dataStructureFactory,
      boolean copyNodeKey, boolean copyEdgeKey) {
    // deepCopy false marks this as a shallow copy.
    return new UndirectedGmGraph(dataStructureFactory, this, copyNodeKey, copyEdgeKey, false);
  }

  /**
   * Override the whole data of this graph.
   *
   * @param beginArray
   *          node index array
   * @param nodeIdxArray
   *          the node edge array
   * @param idxToEdgeId
   *          mapping from the position of an edge in {@code nodeIdxArray} to the old edge id of
   *          this edge
   * @param numEdges
   *          the old edge count of the graph
   * @param edges
   *          new edge table
   * @param numSelfEdges
   *          the number of self edges
   */

  @Deprecated
  public void overrideGraphData(long[] beginArray, IntArray nodeIdxArray, LongArray idxToEdgeId,
      long numEdges, LongArray edges, long numSelfEdges) {
    // The check comes before the cast of the main edge table to the undirected table built in
    // getDefaultTableLists. All deprecated accessors below follow the same order.
    throwIfMultiTable();
    ((GmUndirectedEdgeTable) getMainEdgeTable()).overrideGraphData(beginArray, nodeIdxArray,
        idxToEdgeId, numEdges, edges, numSelfEdges);
  }

  /**
   * Mapping from the position of an edge in the edge index array ({@code nodeIdxArray}) to the old
   * edge id of this edge.
   *
   * @return array of edge ids
   */
  @Deprecated
  public LongArray getIdxToEdgeId() {
    throwIfMultiTable();
    return ((GmUndirectedEdgeTable) getMainEdgeTable()).getIdxToEdgeId();
  }

  /**
   * Return the old edge id from an edge index.
   *
   * @param idx
   *          edge index in edge index array
   * @return old edge id
   */
  @Deprecated
  public long idxToEdgeId(long idx) {
    throwIfMultiTable();
    return ((GmUndirectedEdgeTable) getMainEdgeTable()).idxToEdgeId(idx);
  }

  @Deprecated
  public long degree(int node) {
    throwIfMultiTable();
    // Degree as reported by the main edge table's localDegree.
    return ((GmUndirectedEdgeTable) getMainEdgeTable()).localDegree(node);
  }
}
