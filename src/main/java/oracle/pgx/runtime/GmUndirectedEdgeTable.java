/*
 * Stores an undirected edge set in the compressed adjacency layout inherited from GmEdgeTable.
 * When both ends come from the same vertex table, each edge other than a self-loop sits in both
 * endpoints' neighbor lists, so reverse arrays, degrees and iteration are answered from the
 * forward arrays. Two arrays run parallel to the neighbor array: idxToEdgeId maps a slot to its
 * edge id, and edgeEnds, when present, packs both endpoints into one long. When the tables differ,
 * most methods defer to the parent. overrideGraphData installs the data, doSemiSort keeps the
 * parallel arrays aligned, and validate checks the counts.
 */
package oracle.pgx.runtime;

import it.unimi.dsi.fastutil.longs.LongIterable;
import it.unimi.dsi.fastutil.longs.LongIterators;

import java.util.stream.IntStream;
import java.util.stream.LongStream;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.Validations;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class GmUndirectedEdgeTable extends GmEdgeTable {
  
  /**
   * Counts each undirected edge once, though most edges fill two slots in the neighbor array.
   */
  private long numEdges;
  /**
   * Holds the edge id for each slot of the neighbor array; both slots of one edge hold the same
   * id.
   */
  private LongArray idxToEdgeId;
  /**
   * Optional; each long packs the source vertex in its upper 32 bits and the destination in its
   * lower 32 bits. When it is null, ends are found by scanning instead.
   */
  private LongArray edgeEnds;

  /**
   * Self-loops fill only one slot, so validate needs this count to reconcile slot totals with
   * numEdges.
   */
  private long numSelfEdges = 0;

  @Override
  public void localIterateNeighborsRev(int vertexId, NodeConsumer c) {
    // With one shared vertex table, each neighbor list already holds every incident edge, so the
    // reverse walk is the forward walk.
    if (sourceTable != destinationTable) {
      super.localIterateNeighborsRev(vertexId, c);
      return;
    }
    localIterateNeighbors(vertexId, c);
  }

  @Override
  public void localIterateNeighborsRev(int vertexId, NodeConsumerWithIndex c) {
    if (sourceTable != destinationTable) {
      super.localIterateNeighborsRev(vertexId, c);
      return;
    }
    localIterateNeighbors(vertexId, c);
  }

  public GmUndirectedEdgeTable(DataStructureFactory dataStructureFactory, GmVertexTable firstTable,
      GmVertexTable otherTable) {
    super(dataStructureFactory, firstTable, otherTable);
    numEdges = 0;
  }

  public GmUndirectedEdgeTable(DataStructureFactory dataStructureFactory, GmVertexTable firstTable,
      GmVertexTable otherTable, boolean isResourceOwner) {
    super(dataStructureFactory, firstTable, otherTable, isResourceOwner);
    numEdges = 0;
  }

  /**
   * Creates a copy of <code>source</code> graph but replaces its source and destination vertex tables.
   *
   * @param dataStructureFactory The factory to create new data structures of type
   *        {@link DataStructureFactory}
   * @param source The edge table to copy
   * @param newFirstTable The source table of this edge table
   * @param newOtherTable The destination table of this edge table
   * @param copyEdgeKey Whether to copy the key mapping.
   */
  public GmUndirectedEdgeTable(DataStructureFactory dataStructureFactory, GmUndirectedEdgeTable source,
      GmVertexTable newFirstTable, GmVertexTable newOtherTable, boolean copyEdgeKey) {
    this(dataStructureFactory, source, newFirstTable, newOtherTable, copyEdgeKey, true);
  }

  /**
   * Used by the public copy constructor and by every copy and shallowCopy method. When deepCopy is
   * true the two parallel arrays are cloned; otherwise the copy shares them with source. A null
   * array stays null either way.
   */
  private GmUndirectedEdgeTable(
    DataStructureFactory dataStructureFactory,
    GmUndirectedEdgeTable source,
    GmVertexTable newFirstTable,
    GmVertexTable newOtherTable,
    boolean copyEdgeKey,
    boolean deepCopy) {
    super(dataStructureFactory, source, newFirstTable, newOtherTable, copyEdgeKey, deepCopy);
    numEdges = source.numEdges();

    if (deepCopy) {
      idxToEdgeId = source.idxToEdgeId == null ? null : source.idxToEdgeId.clone();
      edgeEnds = source.edgeEnds == null ? null : source.edgeEnds.clone();
    } else {
      idxToEdgeId = source.idxToEdgeId;
      edgeEnds = source.edgeEnds;
    }
  }

  @Override
  public GmUndirectedEdgeTable copy(GmVertexTable newSourceTable, GmVertexTable newDestinationTable) {
    return copy(getArrayFactory(), newSourceTable, newDestinationTable);
  }

  @Override
  public GmUndirectedEdgeTable copy(DataStructureFactory dataStructureFactory, GmVertexTable newSourceTable,
      GmVertexTable newDestinationTable) {
    return copy(dataStructureFactory, newSourceTable, newDestinationTable, true);
  }

  @Override
  public GmUndirectedEdgeTable copy(
    DataStructureFactory dataStructureFactory,
    GmVertexTable newSourceTable,
    GmVertexTable newDestinationTable,
    boolean copyKeyMapping) {
    return new GmUndirectedEdgeTable(
      dataStructureFactory,
      this,
      newSourceTable,
      newDestinationTable,
      copyKeyMapping,
      true);
  }

  @Override
  public GmUndirectedEdgeTable shallowCopy(GmVertexTable newSourceTable, GmVertexTable newDestinationTable) {
    return shallowCopy(getArrayFactory(), newSourceTable, newDestinationTable);
  }

  @Override
  public GmUndirectedEdgeTable shallowCopy(DataStructureFactory dataStructureFactory, GmVertexTable newSourceTable,
      GmVertexTable newDestinationTable) {
    return shallowCopy(dataStructureFactory, newSourceTable, newDestinationTable, true);
  }

  @Override
  public GmUndirectedEdgeTable shallowCopy(
    DataStructureFactory dataStructureFactory,
    GmVertexTable newSourceTable,
    GmVertexTable newDestinationTable,
    boolean copyKeyMapping) {
    // Passing deepCopy false makes the result share idxToEdgeId and edgeEnds with this table.
    return new GmUndirectedEdgeTable(
        dataStructureFactory,
        this,
        newSourceTable,
        newDestinationTable,
        copyKeyMapping,
        false);
  }

  /**
   * Takes over the given arrays. An old array is closed only when a different one replaces it, so
   * passing the current array back leaves it open and usable.
   */
  public void overrideGraphData(long[] beginArray, IntArray nodeIdxArray, LongArray idxToEdgeId, long numEdges,
      LongArray edges, long numSelfEdges) {
    super.overrideGraphData(beginArray, nodeIdxArray);
    if (this.idxToEdgeId != idxToEdgeId) {
        AutoCloseableHelper.closeAll(this.idxToEdgeId);
    }
    if (edgeEnds != edges) {
        AutoCloseableHelper.closeAll(edgeEnds);
    }
    this.idxToEdgeId = idxToEdgeId;
    this.numEdges = numEdges;
    this.edgeEnds = edges;
    this.numSelfEdges = numSelfEdges;
  }

  public LongArray getIdxToEdgeId() {
    return idxToEdgeId;
  }

  @Override
  public long idxToEdgeId(long idx) {
    // In the shared-table case the position indexes the array directly.
    if (sourceTable == destinationTable) {
      return idxToEdgeId.get(idx);
    }
    return super.idxToEdgeId(idx);
  }

  @Override
  public long rIdxToEdgeId(long ridx) {
    if (sourceTable == destinationTable) {
      // Reverse positions equal forward positions here, so the forward lookup serves both.
      return idxToEdgeId(ridx);
    }
    return super.rIdxToEdgeId(ridx);
  }

  @Override
  public long numEdges() {
    return numEdges;
  }

  @Override
  public long getSizeInBytes() {
    long totalByteSize = super.getSizeInBytes();

    // edge ends
    if (edgeEnds != null) {
      // Adds eight bytes per entry for each array that exists.
      totalByteSize += this.numEdges() * UnsafeUtils.SIZE_OF_Long;
    }
    // idxToEdgeId
    if (idxToEdgeId != null) {
      totalByteSize += idxToEdgeId.length() * UnsafeUtils.SIZE_OF_Long;
    }
    return totalByteSize;
  }

  @Override
  public int nodeIdxSrc(long edgeIdx) {
    // Without edgeEnds, the method takes the neighbor stored at edgeIdx and searches that vertex's
    // list for a slot with the same edge id. It returns the vertex stored in that slot, which is
    // the other end, and throws if no slot matches.
    if (edgeEnds == null) {
      int dstNode = nodeIdx(edgeIdx);
      long edgeId = idxToEdgeId(edgeIdx);
      long outEdgeEnd = rBegin(dstNode + 1);
      for (long outEdge = rBegin(dstNode); outEdge < outEdgeEnd; outEdge++) {
        if (rIdxToEdgeId(outEdge) == edgeId) {
          return rNodeIdx(outEdge);
        }
      }
      throw new IllegalArgumentException("Input edge does not appear to be a valid edge idx: " + edgeId);
    }
    // The upper 32 bits hold the source; the unsigned shift keeps a set sign bit from leaking in
    // before the int cast.
    final long destinations = edgeEnds.get(edgeIdx);
    return (int) (destinations >>> 32);
  }

  @Override
  public int getEdgeDestination(long edgeId) {
    if (edgeEnds == null) {
      return fallBackGetDest(edgeId);
    }
    // The int cast keeps only the lower 32 bits, which hold the destination.
    return (int) (edgeEnds.get(edgeId));
  }

  /**
   * Scans linearly from the front, and the first slot carrying edgeId gives the destination. A
   * self-loop has a single slot, so here and in fallBackGetSrc it yields the same vertex.
   */
  private int fallBackGetDest(long edgeId) {
    for (long i = 0; i < idxToEdgeId.length(); i++) {
      if (idxToEdgeId(i) == edgeId) {
        return nodeIdx(i);
      }
    }
    throw new IllegalArgumentException("Input edge does not appear to be a valid directed edge idx: " + edgeId);
  }

  @Override
  public int getEdgeSource(long edgeId) {
    if (edgeEnds == null) {
      return fallBackGetSrc(edgeId);
    }
    final long destinations = edgeEnds.get(edgeId);
    return (int) (destinations >>> 32);
  }

  private int fallBackGetSrc(long edgeId) {
    // Scans from the back, so for an edge stored twice it reaches the slot that fallBackGetDest
    // does not and returns the other end.
    for (long i = idxToEdgeId.length() - 1; i >= 0; i--) {
      if (idxToEdgeId(i) == edgeId) {
        return nodeIdx(i);
      }
    }
    throw new IllegalArgumentException("Input edge does not appear to be a valid directed edge idx: " + edgeId);
  }

  @Override
  public void doSemiSort() {
    super.doSemiSort();

    // After the parent reorders the neighbor array, new slot i takes the value from old position
    // eIdx2Idx(i), which keeps edge ids and ends next to their neighbors. The new array skips
    // initialization because every slot is written.
    if (idxToEdgeId != null) {
      final LongArray newIdxToEdgeId = dataStructureFactory.allocateLongArray(idxToEdgeId.length(), Initialize.NO_INIT);
      Parallel.foreach(new ThreadPool.ForEachLong(idxToEdgeId.length()) {
        @LoopName("FixIdxToEdgeId")
        @Override
        public void doSegment(long from, long to) throws InterruptedException {
          for (long edgeIdx = from; edgeIdx < to; edgeIdx++) {
            newIdxToEdgeId.set(edgeIdx, GmUndirectedEdgeTable.this.idxToEdgeId
                .get(GmUndirectedEdgeTable.this.eIdx2Idx(edgeIdx)));
          }
        }
      });
      // The old array is closed only after the loop has finished reading it.
      idxToEdgeId.close();
      idxToEdgeId = newIdxToEdgeId;
    }
    if (edgeEnds != null) {
      final LongArray newEdges = dataStructureFactory.allocateLongArray(edgeEnds.length(), Initialize.NO_INIT);
      Parallel.foreach(new ThreadPool.ForEachLong(edgeEnds.length()) {
        @LoopName("FixIdxToEdgeId")
        @Override
        public void doSegment(long from, long to) throws InterruptedException {
          for (long edgeIdx = from; edgeIdx < to; edgeIdx++) {
              newEdges
                      .set(edgeIdx, GmUndirectedEdgeTable.this.edgeEnds.get(GmUndirectedEdgeTable.this.eIdx2Idx(edgeIdx)));
          }
        }
      });
      edgeEnds.close();
      edgeEnds = newEdges;
    }
  }

  @Override
  public long localOutDegree(int node) {
    if (sourceTable == destinationTable) {
      // The list length is the degree in both directions; a self-loop counts once because it holds
      // one slot.
      return localDegree(node);
    }
    return super.localOutDegree(node);
  }

  @Override
  public long localInDegree(int node) {
    if (sourceTable == destinationTable) {
      return localDegree(node);
    }
    return super.localInDegree(node);
  }

  public long localDegree(int node) {
    // For example, begin(4)=10 and begin(5)=13 give a degree of 3.
    return begin(node + 1) - begin(node);
  }

  @Override
  public LongIterable getEdgeId(int node1, int node2, Direction direction) {
    if (this.sourceTable == this.destinationTable) {
      // getEdgeIdx returns some matching position in node1's list, or -1. When there are several
      // parallel edges to node2, that position need not be the first one.
      long edgeIdx = getEdgeIdx(getNodeIdx(), begin(node1), begin(node1 + 1), node2);

      if (edgeIdx == -1) {
        return () -> LongIterators.EMPTY_ITERATOR;
      }

      // skip backwards to find all matching elements
      while ((edgeIdx >= 0) && edgeIdx >= begin(node1) && nodeIdx(edgeIdx) == node2) {
        edgeIdx--;
      }

      // The backward walk stops one slot before the first match, so this steps forward onto it.
      // For example, list [2,5,5,5,7] starting at begin 20 with a hit at 22: the walk stops at 20,
      // this gives 21, and the iterable starts at 21 and is bounded by the list end.
      edgeIdx++;
      return new FoundEdgeIterable(getNodeIdx(), edgeIdx, begin(node1 + 1), node2, getEdgeIdGetter());
    }

    return super.getEdgeId(node1, node2, direction);
  }

  @Override
  public boolean isDirected() {
    return false;
  }

  @Override
  public LongStream getEdgeIdStream(int vertex, Direction direction) {
    if (this.sourceTable == this.destinationTable) {
      // Every incident edge lies in the forward list, so direction is ignored.
      return getEdgeStream(vertex, getBegin()).map(this::idxToEdgeId);
    }

    return super.getEdgeIdStream(vertex, direction);
  }

  @Override
  public IntStream getNeighborIdStream(int vertex, Direction direction) {
    if (this.sourceTable == this.destinationTable) {
      return getEdgeStream(vertex, getBegin()).mapToInt(this::nodeIdx);
    }

    return super.getNeighborIdStream(vertex, direction);
  }

  @Override
  public void close() {
    // The neighbor array and the two parallel arrays are closed only when this table owns its
    // resources; the parent's close runs afterwards in every case.
    if (isResourceOwner) {
      AutoCloseableHelper.closeAll(getNodeIdx(), edgeEnds, idxToEdgeId);
    }
    super.close();
  }

  @Override
  public LongArray getBeginForDirection(Direction direction) {
    // Only OUTGOING maps to forward; every other direction maps to the reverse side.
    return getBeginForDirection(direction == Direction.OUTGOING);
  }

  @Override
  public LongArray getBeginForDirection(boolean forward) {
    if (sourceTable == destinationTable) {
      return getBegin();
    }
    return super.getBeginForDirection(forward);
  }

  @Override
  public IntArray getNodeIdxForDirection(Direction direction) {
    return getNodeIdxForDirection(direction == Direction.OUTGOING);
  }

  @Override
  public IntArray getNodeIdxForDirection(boolean forward) {
    if (sourceTable == destinationTable) {
      return getNodeIdx();
    }
    return super.getNodeIdxForDirection(forward);
  }

  @Override
  public GmGraph.EdgeIdGetter getEdgeIdGetter() {
    if (sourceTable == destinationTable) {
      // Edge ids are read straight from idxToEdgeId for either direction.
      return GmGraph.EdgeIdGetter.handleNil(idxToEdgeId::get);
    }
    return super.getEdgeIdGetter();
  }

  @Override
  public GmGraph.EdgeIdGetter getEdgeIdGetter(Direction direction) {
    if (sourceTable == destinationTable) {
      return GmGraph.EdgeIdGetter.handleNil(idxToEdgeId::get);
    }
    return super.getEdgeIdGetter(direction);
  }

  @Override
  public IntArray getRNodeIdx() {
    if (sourceTable == destinationTable) {
      return getNodeIdx();
    }
    return super.getRNodeIdx();
  }

  @Override
  public LongArray getRBegin() {
    if (sourceTable == destinationTable) {
      return getBegin();
    }
    return super.getRBegin();
  }

  @Override
  public long eRev2Idx(long rEdgeIdx) {
    if (sourceTable == destinationTable) {
      // Reverse and forward positions coincide, so the index maps to itself.
      return rEdgeIdx;
    }
    return super.eRev2Idx(rEdgeIdx);
  }

  @Override
  public void validate() {
    // Assert edges.
    Validations.assertEquals(2 * numEdges(), getNodeIdx().length() + numSelfEdges, "nodeIdx");
    // Each non-self edge fills two slots and each self-loop fills one, so 2*numEdges equals the
    // slot count plus the self-loops. For example, 3 edges with 1 self-loop give 5 slots, and 6 =
    // 5 + 1; the same rule applies to nodeIdx and edgeEnds.
    Validations.assertEquals(2 * numEdges(), idxToEdgeId.length() + numSelfEdges);
    if (edgeEnds != null) {
      Validations.assertEquals(2 * numEdges(), edgeEnds.length() + numSelfEdges);
    }
  }

  @Override
  public void invalidateCaches() {
    super.invalidateCaches();
  }
}
