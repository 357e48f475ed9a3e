/*
 * Per-traversal state and graph lookups shared by traversal algorithms. It holds visited marks and
 * levels, parent vertex and edge records, and down-edge marks, and maps table objects to integer
 * indexes and back. Subclasses store this state per vertex or edge table and may hold a table in a
 * small form until initStructures(table) builds its full structures once. The concrete edge
 * methods test or mark an edge in one of two ways: from explicit edge marks when saveDownEdge is
 * set, or from the neighbour's visited level otherwise. Nested interfaces define the callbacks for
 * iterating vertices and neighbours.
 */
package oracle.pgx.runtime.bfs;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public abstract class TraversalContext implements MemoryResource {

  /**
   * Level value that hasVisitedEdge treats as matching when saveDownEdge is off.
   */
  protected static final int INVALID_LEVEL = -2;

  protected final DataStructureFactory dataStructureFactory;

  protected final Direction direction;
  protected final boolean parallel;
  /**
   * Kept for subclasses; Dfs passes its DFS large-size threshold here.
   */
  protected final int mapToArrayThreshold;

  protected final GmGraphWithProperties graph;
  /**
   * Totals over the whole underlying graph, read once from numNodes and numEdges at construction.
   */
  protected final int numVertices;
  protected final long numEdges;

  protected final boolean saveVisitedLevel;
  protected final boolean saveDownEdge;
  protected final boolean saveParentVertex;
  protected final boolean saveParentEdge;

  /**
   * Flag order matters to callers: saveParentVertex, saveParentEdge, saveVisitedLevel,
   * saveDownEdge, parallel.
   */
  public TraversalContext(GmGraphWithProperties graphWithProperties,
                          Direction direction,
                          boolean saveParentVertex,
                          boolean saveParentEdge,
                          boolean saveVisitedLevel,
                          boolean saveDownEdge,
                          boolean parallel,
                          int mapToArrayThreshold,
                          DataStructureFactory dataStructureFactory) {
    this.dataStructureFactory = dataStructureFactory;
    this.direction = direction;
    this.parallel = parallel;
    this.mapToArrayThreshold = mapToArrayThreshold;
    this.graph = graphWithProperties;
    this.numVertices = graphWithProperties.getGraph().numNodes();
    this.numEdges = graphWithProperties.getGraph().numEdges();
    this.saveVisitedLevel = saveVisitedLevel;
    this.saveDownEdge = saveDownEdge;
    this.saveParentVertex = saveParentVertex;
    this.saveParentEdge = saveParentEdge;
  }

  public abstract int getNumVertexTables();

  public abstract int getNumEdgeTables();

  @Deprecated
  public GmVertexTableWithProperties getMainVertexTable() {
    return graph.getMainVertexTable();
  }

  @Deprecated
  public GmEdgeTableWithProperties getMainEdgeTable() {
    return graph.getMainEdgeTable();
  }

  public int getNumVertices() {
    return numVertices;
  }

  public long getNumEdges() {
    return numEdges;
  }

  public abstract int getNumVertices(int vertexTable);

  public abstract long getNumEdges(int edgeTable);

  public abstract int getVertexTableIndex(GmVertexTableWithProperties vertexTable);

  public abstract int getEdgeTableIndex(GmEdgeTableWithProperties edgeTable);

  public abstract GmVertexTableWithProperties getVertexTable(int vertexTable);

  public abstract GmEdgeTableWithProperties getEdgeTable(int edgeTable);

  public abstract int getDestinationTable(int edgeTable);

  public abstract int getSourceTable(int edgeTable);

  public abstract long getBegin(int vertexTable, int vertex);

  public abstract long getReverseBegin(int vertexTable, int vertex);

  public abstract int getDestinationVertex(int edgeTable, long edge);

  public abstract int getSourceVertex(int edgeTable, long edge);

  public abstract long getEdgeId(int edgeTable, long edge);

  public abstract long getReverseEdgeId(int edgeTable, long edge);

  public abstract void forEachVertex(TraversalContext.VertexTableCallback<VertexIteratorCallback> callback)
          throws InterruptedException;

  public abstract void forEachNeighbor(
          int vertexTable,
          int vertex,
          NeighborCallback callback)
          throws InterruptedException;

  public abstract int accumulateForEachNeighbor(
          int vertexTable,
          int vertex,
          NeighborCallbackWithLocalUpdate callback)
          throws InterruptedException;

  public abstract boolean testExistsParent(int vertexTable, int vertex, ParentPredicate predicate);

  public abstract boolean hasVisited(int vertexTable, int vertex);

  public abstract boolean hasVisitedLarge(int vertexTable, int vertex);

  public abstract int getVisitedLevel(int vertexTable, int vertex);

  public abstract void markAsVisited(int vertexTable, int vertex, int level);

  public abstract void markAsVisitedLarge(int vertexTable, int vertex, int level);

  public abstract boolean tryMarkAsVisited(int vertexTable, int vertex);

  public abstract void setVisitedLevel(int vertexTable, int vertex, int level);

  /**
   * Without down-edge marks the answer comes from the neighbour's level. With currentLevel 3, a
   * stored level of 4 or INVALID_LEVEL gives true and a level of 3 gives false.
   */
  public boolean hasVisitedEdge(int vertexTable, int vertex, int edgeTable, long edge, int currentLevel) {
    if (saveDownEdge) {
      return hasVisitedEdge(edgeTable, edge);
    } else {
      int lvl = getVisitedLevel(vertexTable, vertex);
      return lvl == INVALID_LEVEL || lvl == currentLevel + 1;
    }
  }

  public abstract boolean hasVisitedEdge(int edgeTable, long edge);

  /**
   * Marks the edge only when saveDownEdge is set and the neighbour sits exactly one level deeper;
   * with currentLevel 2 the neighbour must have level 3, otherwise nothing happens.
   */
  public void markAsVisitedEdge(int neighborTable, int neighbor, int edgeTable, long edge, int currentLevel) {
    if (saveDownEdge && getVisitedLevel(neighborTable, neighbor) == currentLevel + 1) {
      markAsVisitedEdge(edgeTable, edge);
    }
  }

  public abstract void markAsVisitedEdge(int edgeTable, long edge);

  /**
   * Same rule as markAsVisitedEdge, but the edge is marked through the Large variant.
   */
  public void markAsVisitedEdgeLarge(int neighborTable, int neighbor, int edgeTable, long edge, int currentLevel) {
    if (saveDownEdge && getVisitedLevel(neighborTable, neighbor) == currentLevel + 1) {
      markAsVisitedEdgeLarge(edgeTable, edge);
    }
  }

  public abstract void markAsVisitedEdgeLarge(int edgeTable, long edge);

  public abstract int getParentVertexTable(int vertexTable, int vertex);

  public abstract int getParentVertex(int vertexTable, int vertex);

  public abstract int getParentEdgeTable(int vertexTable, int vertex);

  public abstract long getParentEdge(int vertexTable, int vertex);

  public abstract void setParent(int vertexTable, int vertex, int parentTable, int parentVertex, int edgeTable, long edge);

  public abstract void setParentLarge(int vertexTable, int vertex, int parentTable, int parentVertex, int edgeTable, long edge);

  public abstract boolean isSmall(int table);

  public abstract void setSmall(int table, boolean small);

  public abstract void clearStructures();

  public abstract void initStructures();

  /**
   * Does work only for a table still marked small and then clears that flag, so repeat calls do
   * nothing. Visited structures are always built; the other three follow their save flags.
   */
  public void initStructures(int table) {
    if (isSmall(table)) {
      initVisitedStructures(table);
      if (saveDownEdge) {
        initSaveDownEdgeStructures(table);
      }
      if (saveParentVertex) {
        initSaveParentVertexStructures(table);
      }
      if (saveParentEdge) {
        initSaveParentEdgeStructures(table);
      }
      setSmall(table, false);
    }
  }

  public abstract void initVisitedStructures(int table);

  public abstract void initSaveDownEdgeStructures(int table);

  public abstract void initSaveParentVertexStructures(int table);

  public abstract void initSaveParentEdgeStructures(int table);


  /**
   * Receives both the index and the table object of the neighbour and edge tables, so callbacks
   * need not look them up again.
   */
  protected interface NeighborCallback {
    void accept(int vertexTable,
                int vertex,
                GmVertexTableWithProperties neighborVertexTable,
                int neighborTable,
                int neighbor,
                GmEdgeTableWithProperties edgeTableObject,
                int edgeTable,
                long edge)
            throws InterruptedException;
  }

  protected interface ParentPredicate {
    boolean test(int vertexTable, int vertex, int parentTable, int parentVertex, int edgeTable, long edge);
  }

  protected interface NeighborCallbackWithLocalUpdate {
    int accept(int localUpdate,
               int vertexTable,
               int vertex,
               GmVertexTableWithProperties neighborVertexTable,
               int neighborTable,
               int neighbor,
               GmEdgeTableWithProperties edgeTableObject,
               int edgeTable,
               long edge)
            throws InterruptedException;
  }

  /**
   * forEachVertex calls this once per vertex table with the table and its index, and uses the
   * returned callback for that table's vertices.
   */
  public interface VertexTableCallback<VertexCallback> {
    VertexCallback accept(GmVertexTableWithProperties vertexTable, int tableIndex);
  }

  public interface VertexIteratorCallback {
    void accept(int vertexTable, int vertex) throws InterruptedException;
  }

  public interface VertexCallback {
    void accept (int vertex) throws InterruptedException;
  }

}
