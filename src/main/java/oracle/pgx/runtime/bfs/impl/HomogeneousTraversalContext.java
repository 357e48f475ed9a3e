/*
 * Serves as the traversal context for a graph with one vertex table and one edge table, so every
 * table index argument is asserted to be 0. Neighbors come from CSR-style arrays: begin/nodeIdx
 * for the traversal direction and rBegin/rNodeIdx for the inverse direction, with
 * position-to-edge-id getters for each. Visited flags, levels, down edges and parents are first
 * kept in hash maps while the context is small. markAsVisited calls initStructures once the
 * visited map grows past mapToArrayThreshold, and the init methods below fill dense bitsets and
 * arrays and copy in what the maps already hold. clearStructures empties the maps and returns to
 * small mode, and close releases the factory-allocated arrays.
 */
package oracle.pgx.runtime.bfs.impl;

import java.util.function.IntConsumer;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.bfs.TraversalContext;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.collection.set.EdgeHashSet;
import oracle.pgx.runtime.collection.set.EdgeSet;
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

 public class HomogeneousTraversalContext extends TraversalContext implements MemoryResource {

  protected final GmVertexTableWithProperties mainVertexTable;
  protected final GmEdgeTableWithProperties mainEdgeTable;
  /**
   * The edges of vertex v in the traversal direction sit at positions begin[v] up to begin[v + 1]
   * - 1, so the array is read at vertex + 1 and needs one more entry than there are vertices.
   */
  protected final LongArray begin;
  protected final LongArray rBegin;
  protected final IntArray nodeIdx;
  protected final IntArray rNodeIdx;
  /**
   * Maps a position in the forward CSR arrays to the edge id, and rEdgeIdGetter does the same for
   * positions in the reverse arrays.
   */
  protected final GmGraph.EdgeIdGetter edgeIdGetter;
  protected final GmGraph.EdgeIdGetter rEdgeIdGetter;


  /**
   * Used only while small is true; a vertex counts as visited exactly when it is a key, and the
   * value is its level.
   */
  private IntegerIntegerMap visitedLevelSmall;
  /**
   * Replaces the visited map once small is false; it and the other large structures stay null
   * until the init methods run, so only the maps can be used before that.
   */
  private IntBitSet visitedLarge;
  /**
   * Holds one level per vertex, with -2 for a vertex that has not been visited.
   */
  private IntArray visitedLevelLarge;

  private EdgeSet downEdgeSmall;
  private LongBitSet downEdgeLarge;

  private IntegerIntegerMap parentVertexSmall;
  private IntegerLongMap parentEdgeSmall;
  private IntArray parentVertexLarge;
  private LongArray parentEdgeLarge;

  /**
   * Chooses which representation every accessor below reads and writes, so it must match the
   * structures that currently hold data.
   */
  private boolean small;

  public HomogeneousTraversalContext(GmGraphWithProperties graphWithProperties, Direction direction, boolean saveParentVertex,
                                     boolean saveParentEdge, boolean saveVisitedLevel, boolean saveDownEdge,
                                     boolean parallel, int mapToArrayThreshold, DataStructureFactory dataStructureFactory) {
    super(graphWithProperties, direction, saveParentVertex, saveParentEdge, saveVisitedLevel, saveDownEdge,
        parallel, mapToArrayThreshold, dataStructureFactory);

    mainVertexTable = graphWithProperties.getMainVertexTable();
    mainEdgeTable = graphWithProperties.getMainEdgeTable();

    begin = mainEdgeTable.getEdgeTable().getBeginForDirection(direction);
    nodeIdx = mainEdgeTable.getEdgeTable().getNodeIdxForDirection(direction);
    edgeIdGetter = mainEdgeTable.getEdgeTable().getEdgeIdGetter(direction);

    final Direction reverseDirection = direction.inverse();
    rBegin = mainEdgeTable.getEdgeTable().getBeginForDirection(reverseDirection);
    rNodeIdx = mainEdgeTable.getEdgeTable().getNodeIdxForDirection(reverseDirection);
    rEdgeIdGetter = mainEdgeTable.getEdgeTable().getEdgeIdGetter(reverseDirection);

    // The visited map is always created, while the down-edge and parent maps exist only when their
    // save flag is set, and every later use of them checks that flag or asserts it.
    visitedLevelSmall = new SimpleIntegerIntegerMap(-1, -2);
    if (saveDownEdge) {
      downEdgeSmall = new EdgeHashSet();
    }
    if (saveParentVertex) {
      parentVertexSmall = new SimpleIntegerIntegerMap(-1, -1);
    }
    if (saveParentEdge) {
      parentEdgeSmall = new SimpleIntegerLongMap(-1, -1L);
    }
  }

  @Override
  public int getNumVertexTables() {
    return 1;
  }

  @Override
  public int getNumEdgeTables() {
    return 1;
  }

  @Override
  public int getNumVertices(int table) {
    assert table == 0;
    return numVertices;
  }

  @Override
  public long getNumEdges(int table) {
    assert table == 0;
    return numEdges;
  }

  @Override
  public int getVertexTableIndex(GmVertexTableWithProperties table) {
    assert ((Object) table).equals(mainVertexTable);
    return 0;
  }

  @Override
  public int getEdgeTableIndex(GmEdgeTableWithProperties table) {
    assert ((Object) table).equals(mainEdgeTable);
    return 0;
  }

  @Override
  public GmVertexTableWithProperties getVertexTable(int index) {
    assert index == 0;
    return mainVertexTable;
  }

  @Override
  public GmEdgeTableWithProperties getEdgeTable(int index) {
    assert index == 0;
    return mainEdgeTable;
  }

  @Override
  public int getDestinationTable(int edgeTable) {
    assert edgeTable == 0;
    return 0;
  }

  @Override
  public int getSourceTable(int edgeTable) {
    assert edgeTable == 0;
    return 0;
  }

  @Override
  public long getBegin(int table, int vertex) {
    assert table == 0;
    return begin.get(vertex);
  }

  @Override
  public long getReverseBegin(int table, int vertex) {
    assert table == 0;
    return rBegin.get(vertex);
  }

  /**
   * The edge argument is a position in the forward CSR arrays.
   */
  @Override
  public int getDestinationVertex(int table, long edge) {
    assert table == 0;
    return nodeIdx.get(edge);
  }

  /**
   * Here the edge argument is a position in the reverse CSR arrays, whose node array gives the
   * vertex at the other end, which is the source for this direction.
   */
  @Override
  public int getSourceVertex(int table, long edge) {
    assert table == 0;
    return rNodeIdx.get(edge);
  }

  @Override
  public long getEdgeId(int table, long edge) {
    assert table == 0;
    return edgeIdGetter.getEdgeId(edge);
  }

  @Override
  public long getReverseEdgeId(int table, long edge) {
    assert table == 0;
    return rEdgeIdGetter.getEdgeId(edge);
  }

  /**
   * The callback is fetched once for the single table, then Parallel.foreach hands it index
   * segments [start, end) over all vertices, so accept may run for several segments at the same
   * time.
   */
  @Override
  public void forEachVertex(VertexTableCallback<VertexIteratorCallback> callback) {
    final VertexIteratorCallback vertexIteratorCallback = callback.accept(mainVertexTable, 0);
    Parallel.foreach(new ThreadPool.ForEachInt(numVertices) {
      @Override
      public void doSegment(int start, int end) throws InterruptedException {
        vertexIteratorCallback.accept(start, end);
      }
    });
  }

  /**
   * Walks the forward positions of the vertex; for example, begin[3] = 5 and begin[4] = 8 pass
   * positions 5, 6 and 7 to the callback, each with its neighbor and edge id.
   */
  @Override
  public void forEachNeighbor(int vertexTableIndex, int vertex, NeighborCallback callback)
      throws InterruptedException {
    assert vertexTableIndex == 0;
    final long start = begin.get(vertex);
    final long end = begin.get(vertex + 1);
    for (long idx = start; idx < end; ++idx) {
      final int neighbor = nodeIdx.get(idx);
      final long edge = edgeIdGetter.getEdgeId(idx);
      callback.accept(0, vertex, mainVertexTable, 0, neighbor, mainEdgeTable, 0, edge);
    }
  }

  /**
   * The running count starts at 0 and is passed into each callback, and whatever the callback
   * returns becomes the new count, so the result is what the last call returned, or 0 for a vertex
   * with no edges.
   */
  @Override
  public int accumulateForEachNeighbor(int vertexTableIndex, int vertex,
      NeighborCallbackWithLocalUpdate callback) throws InterruptedException {
    assert vertexTableIndex == 0;
    int count = 0;
    final long start = begin.get(vertex);
    final long end = begin.get(vertex + 1);
    for (long idx = start; idx < end; ++idx) {
      final int neighbor = nodeIdx.get(idx);
      final long edge = edgeIdGetter.getEdgeId(idx);
      count = callback.accept(count, 0, vertex, mainVertexTable, 0, neighbor, mainEdgeTable, 0, edge);
    }
    return count;
  }

  /**
   * Scans the reverse adjacency of the vertex and stops at the first entry the predicate accepts;
   * a vertex with no reverse edges gives false.
   */
  @Override
  public boolean testExistsParent(int vertexTableIndex, int vertex, ParentPredicate predicate) {
    assert vertexTableIndex == 0;
    final long start = rBegin.get(vertex);
    final long end = rBegin.get(vertex + 1);
    for (long idx = start; idx < end; ++idx) {
      final int parent = rNodeIdx.get(idx);
      final long edgeId = rEdgeIdGetter.getEdgeId(idx);
      if (predicate.test(0, vertex, 0, parent, 0, edgeId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasVisited(int table, int vertex) {
    assert table == 0;
    if (small) {
      return visitedLevelSmall.hasKey(vertex);
    }
    return hasVisitedLarge(table, vertex);
  }

  @Override
  public boolean hasVisitedLarge(int table, int vertex) {
    assert !small;
    assert table == 0;
    return visitedLarge.get(vertex);
  }

  /**
   * Returns -2 when levels are not saved, the same marker initVisitedStructures writes for
   * unvisited vertices.
   */
  @Override
  public int getVisitedLevel(int table, int vertex) {
    assert table == 0;
    if (saveVisitedLevel) {
      if (small) {
        return visitedLevelSmall.get(vertex);
      }
      return visitedLevelLarge.get(vertex);
    }
    return -2;
  }

  /**
   * The size check follows the put, so the vertex just added is already in the map that gets
   * copied into the large structures; for example, with a threshold of 1000 the switch happens
   * once the map holds 1001 entries.
   */
  @Override
  public void markAsVisited(int table, int vertex, int currentLevel) {
    assert table == 0;
    if (small) {
      visitedLevelSmall.put(vertex, currentLevel);
      if (visitedLevelSmall.size() > mapToArrayThreshold) {
        initStructures(table);
      }
    } else {
      markAsVisitedLarge(table, vertex, currentLevel);
    }
  }

  @Override
  public void markAsVisitedLarge(int table, int vertex, int currentLevel) {
    assert !small;
    assert table == 0;
    visitedLarge.set(vertex);
    setVisitedLevel(table, vertex, currentLevel);
  }

  /**
   * Only valid in large mode; it records no level and returns what the bitset's set call reports,
   * so callers that need a level call setVisitedLevel as well.
   */
  @Override
  public boolean tryMarkAsVisited(int table, int vertex) {
    assert !small;
    assert table == 0;
    return visitedLarge.set(vertex);
  }

  @Override
  public void setVisitedLevel(int table, int vertex, int currentLevel) {
    assert !small;
    assert table == 0;
    if (saveVisitedLevel) {
      visitedLevelLarge.set(vertex, currentLevel);
    }
  }

  /**
   * Down edges must be saved here, because downEdgeSmall and downEdgeLarge are only built when
   * saveDownEdge is set.
   */
  @Override
  public boolean hasVisitedEdge(int table, long edge) {
    assert table == 0;
    assert saveDownEdge;
    if (small) {
      return downEdgeSmall.contains(edge);
    }
    return downEdgeLarge.get(edge);
  }

  /**
   * Does nothing when down edges are not saved, unlike hasVisitedEdge, which asserts the flag.
   */
  @Override
  public void markAsVisitedEdge(int table, long edge) {
    assert table == 0;
    if (saveDownEdge) {
      if (small) {
        downEdgeSmall.add(edge);
      } else {
        markAsVisitedEdgeLarge(table, edge);
      }
    }
  }

  @Override
  public void markAsVisitedEdgeLarge(int table, long edge) {
    assert !small;
    assert table == 0;
    if (saveDownEdge) {
      downEdgeLarge.set(edge);
    }
  }

  @Override
  public int getParentVertexTable(int table, int t) {
    assert table == 0;
    return 0;
  }

  /**
   * Returns -1 when parents are not saved, which is also the value the large array holds for
   * vertices without a parent.
   */
  @Override
  public int getParentVertex(int table, int t) {
    assert table == 0;
    if (saveParentVertex) {
      if (small) {
        return parentVertexSmall.get(t);
      }
      return parentVertexLarge.get(t);
    } else {
      return -1;
    }
  }

  @Override
  public int getParentEdgeTable(int table, int t) {
    assert table == 0;
    return 0;
  }

  @Override
  public long getParentEdge(int table, int t) {
    assert table == 0;
    if (saveParentEdge) {
      if (small) {
        return parentEdgeSmall.get(t);
      }
      return parentEdgeLarge.get(t);
    } else {
      return -1;
    }
  }

  /**
   * In small mode this only writes the maps and never checks the threshold, so the move to large
   * structures is triggered only by markAsVisited.
   */
  @Override
  public void setParent(int vertexTable, int vertex, int parentVertexTable, int parentVertex,
      int parentEdgeTable, long parentEdge) {
    assert vertexTable == 0;
    assert parentVertexTable == 0;
    assert parentEdgeTable == 0;
    if (small) {
      if (saveParentVertex) {
        parentVertexSmall.put(vertex, parentVertex);
      }
      if (saveParentEdge) {
        parentEdgeSmall.put(vertex, parentEdge);
      }
    } else {
      setParentLarge(vertexTable, vertex, parentVertexTable, parentVertex, parentEdgeTable, parentEdge);
    }
  }

  @Override
  public void setParentLarge(int vertexTable, int vertex, int parentVertexTable, int parentVertex,
      int parentEdgeTable, long parentEdge) {
    assert !small;
    assert vertexTable == 0;
    assert parentVertexTable == 0;
    assert parentEdgeTable == 0;
    if (saveParentVertex) {
      parentVertexLarge.set(vertex, parentVertex);
    }
    if (saveParentEdge) {
      parentEdgeLarge.set(vertex, parentEdge);
    }
  }

  @Override
  public boolean isSmall(int table) {
    assert table == 0;
    return small;
  }

  @Override
  public void setSmall(int table, boolean small) {
    assert table == 0;
    this.small = small;
  }

  /**
   * Only the maps are emptied; the large bitsets and arrays stay allocated so the init methods can
   * clear and reuse them instead of allocating again.
   */
  @Override
  public void clearStructures() {
    visitedLevelSmall.clear();
    if (saveDownEdge) {
      downEdgeSmall.clear();
    }
    if (saveParentVertex) {
      parentVertexSmall.clear();
    }
    if (saveParentEdge) {
      parentEdgeSmall.clear();
    }
    small = true;
  }

  @Override
  public void initStructures() {
    initStructures(0);
  }

  /**
   * The bitset is allocated on first use, choosing the atomic variant when the traversal runs in
   * parallel, and on later calls it is cleared and reused.
   */
  @Override
  public void initVisitedStructures(int table) {
    assert table == 0;
    if (visitedLarge == null) {
      if (parallel) {
        visitedLarge = new AtomicIntBitSet(numVertices);
      } else {
        visitedLarge = new JavaIntBitSet(numVertices);
      }
    } else {
      visitedLarge.clearAll();
    }

    if (saveVisitedLevel) {
      if (visitedLevelLarge == null) {
        // The array is allocated without initialization, and a reused array still holds old
        // levels, so the parallel fill below must run every time.
        visitedLevelLarge = dataStructureFactory.allocateIntArray(numVertices, Initialize.NO_INIT);
      }
      // reset every level to the "not visited" marker
      Parallel.foreach(new ThreadPool.ForEachInt(numVertices) {
        @Override
        public void doSegment(int start, int end) {
          for (int i = start; i < end; ++i) {
            visitedLevelLarge.set(i, -2);
          }
        }
      });
    }
    // initialize "large" data structures as we already visited some vertices
    // while the data structures were still "small"
    visitedLevelSmall.keySet().forEach((IntConsumer) u -> {
      visitedLarge.set(u);
      if (saveVisitedLevel) {
        // Levels are read from the map, which still holds them because clearStructures is the only
        // method that empties it.
        final int level = visitedLevelSmall.get(u);
        visitedLevelLarge.set(u, level);
      }
    });
  }

  @Override
  public void initSaveDownEdgeStructures(int vertexTable) {
    assert vertexTable == 0;
    if (downEdgeLarge == null) {
      // Sized by edge count because it is indexed by edge, and it is reused and cleared when it
      // already exists.
      downEdgeLarge = new JavaLongBitSet(numEdges);
    } else {
      downEdgeLarge.clearAll();
    }
    // The copy loop reads downEdgeSmall, so this method relies on saveDownEdge being set, which is
    // the only case in which that set is created.
    final EdgeIterator iterator = ((EdgeCollection) downEdgeSmall).iterator();
    while (iterator.hasNext()) {
      final long nextEdge = iterator.nextEdge();
      downEdgeLarge.set(nextEdge);
    }
  }

  @Override
  public void initSaveParentEdgeStructures(int table) {
    assert table == 0;
    if (parentEdgeLarge == null) {
      parentEdgeLarge = dataStructureFactory.allocateLongArray(numVertices, Initialize.NO_INIT);
    }
    // The array is allocated without initialization and may be reused, so it is first filled with
    // -1 for no parent, then the edges already in the map are copied over.
    ArrayUtils.fillParallel(parentEdgeLarge, -1L);
    parentEdgeSmall.keySet().forEach((IntConsumer) vertex -> parentEdgeLarge.set(vertex, parentEdgeSmall.get(vertex)));
  }

  @Override
  public void initSaveParentVertexStructures(int table) {
    assert table == 0;
    if (parentVertexLarge == null) {
      parentVertexLarge = dataStructureFactory.allocateIntArray(numVertices, Initialize.NO_INIT);
    }
    // Same scheme as for parent edges: reset everything to -1, then copy the parents recorded
    // while small.
    ArrayUtils.fillParallel(parentVertexLarge, -1);
    parentVertexSmall.keySet().forEach((IntConsumer) vertex -> parentVertexLarge.set(vertex, parentVertexSmall.get(vertex)));
  }

  @Override
  public void close() {
    // Releases the three arrays obtained from the data structure factory.
    AutoCloseableHelper.closeAll(new MemoryResource[]{visitedLevelLarge, parentEdgeLarge, parentVertexLarge});
  }
}
