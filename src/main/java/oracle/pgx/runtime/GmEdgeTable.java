package oracle.pgx.runtime;

import it.unimi.dsi.fastutil.longs.LongIterable;
import it.unimi.dsi.fastutil.longs.LongIterators;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SplittableRandom;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import javax.annotation.Nullable;

import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.gmgraphwithdelta.NodeConsumerWithDouble;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.BinarySearch;
import oracle.pgx.runtime.util.PgxRandom;
import oracle.pgx.runtime.util.SequentialSearch;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.Validations;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.RleEncodedLongArray;
import oracle.pgx.runtime.util.arrays.impl.JavaIntArray;
import oracle.pgx.runtime.util.arrays.impl.JavaLongArray;
import oracle.pgx.runtime.util.sorting.SemiSort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edges are stored in CSR form. begin has one entry per source vertex plus one, and edge ids are
 * positions in nodeIdx, which holds destinations. The optional reverse arrays index edges by
 * destination, with eRev2Idx giving the forward edge id for each reverse position.
 */
public class GmEdgeTable implements EdgeTable {
private static final Logger LOG = LoggerFactory.getLogger(GmEdgeTable.class);

  public static final int BINARY_SEARCH_THRESHOLD = 16;

  private static final int IS_NEIGHBOR_SWITCH_THRESHOLD = 512;

  protected final DataStructureFactory dataStructureFactory;
  protected final boolean isResourceOwner; // if true, this edge table is responsible to release its data

  /**
   * A begin array of length one means zero source vertices.
   */
  private static LongArray getEmptyBegin() {
    return new JavaLongArray(new long[]{1L});
  }

  private static IntArray getEmptyNodeIdx() {
    return new JavaIntArray(new int[]{});
  }

  private boolean reverseEdge = false;
  /**
   * This starts out true because a table with no edges is trivially semi-sorted. Any replacement
   * of nodeIdx through overrideGraphData(LongArray, IntArray) resets it.
   */
  private boolean semiSorted = true;

  /**
   * Flag is true, in case a mapping from iteration during construction to csr structure is needed
   */
  private boolean edgeMapping = false;

  private final SplittableRandom random = new SplittableRandom();
  private EdgeKeyMapping edgeKeyMapping;
  private final KeyConverter edgeKeyConverter = new EdgeTableKeyConverter(this);

  protected final GmVertexTable sourceTable;
  // can be equal to sourceTable
  protected final GmVertexTable destinationTable;

  protected LongArray begin = getEmptyBegin();
  // reverse
  protected LongArray rBegin = null;

  protected IntArray nodeIdx = getEmptyNodeIdx();
  // reverse
  protected IntArray rNodeIdx = null;

  // reverse
  private LongArray eRev2Idx = null;

  // semi sorting information if edgeMapping is enabled
  private LongArray eIdx2Idx = null;

  public GmEdgeTable(
      DataStructureFactory dataStructureFactory,
      GmVertexTable sourceTable,
      GmVertexTable destinationTable
  ) {
    this(dataStructureFactory, sourceTable, destinationTable, true);
  }

  public GmEdgeTable(
      DataStructureFactory dataStructureFactory,
      GmVertexTable sourceTable,
      GmVertexTable destinationTable,
      boolean isResourceOwner
  ) {
    this.dataStructureFactory = dataStructureFactory;
    this.isResourceOwner = isResourceOwner;
    this.edgeKeyMapping = new IdentityEdgeKeyMapping(this);
    this.sourceTable = sourceTable;
    this.destinationTable = destinationTable;
  }

  protected GmEdgeTable(
      DataStructureFactory dataStructureFactory,
      GmEdgeTable sourceEdgeTable,
      GmVertexTable newSourceTable,
      GmVertexTable newDestinationTable,
      boolean copyEdgeKey
  ) {
    this(dataStructureFactory, sourceEdgeTable, newSourceTable, newDestinationTable, copyEdgeKey, true);
  }

  protected GmEdgeTable(DataStructureFactory dataStructureFactory, GmEdgeTable sourceEdgeTable,
      GmVertexTable newSourceTable, GmVertexTable newDestinationTable, boolean copyEdgeKey, boolean deepCopy) {
    this.dataStructureFactory = dataStructureFactory;

    // Copies are only made of frozen, semi-sorted tables, so the copy can set semiSorted without
    // sorting.
    if (!sourceEdgeTable.isFrozen()) {
      throw new IllegalArgumentException("can only copy frozen edge tables");
    }
    if (!sourceEdgeTable.isSemiSorted()) {
      throw new IllegalArgumentException("can only copy semi-sorted edge tables");
    }

    this.sourceTable = newSourceTable;
    this.destinationTable = newDestinationTable;
    if(deepCopy) {
      this.isResourceOwner = true;
      // the source edge table is semi-sorted, so the copy is as well
      overrideSemiSorted(true);
      // forward edges
      deepCopyForwardEdges(dataStructureFactory, sourceEdgeTable);
      // reverse edges (if available)
      deepCopyReverseEdges(dataStructureFactory, sourceEdgeTable);
      deepCopyEdgeKeyMapping(dataStructureFactory, sourceEdgeTable, copyEdgeKey);
    } else {
      // A shallow copy shares every array and the key mapping with the source and never owns them.
      // Its close() does nothing, and its data stays valid only while the source table is open.
      this.isResourceOwner = false;
      this.reverseEdge = sourceEdgeTable.reverseEdge;
      this.semiSorted = sourceEdgeTable.semiSorted;
      this.edgeMapping = sourceEdgeTable.edgeMapping;
      this.edgeKeyMapping = sourceEdgeTable.edgeKeyMapping;
      this.begin = sourceEdgeTable.begin;
      this.rBegin = sourceEdgeTable.rBegin;
      this.nodeIdx = sourceEdgeTable.nodeIdx;
      this.rNodeIdx = sourceEdgeTable.rNodeIdx;
      this.eRev2Idx = sourceEdgeTable.eRev2Idx;
      this.eIdx2Idx = sourceEdgeTable.eIdx2Idx;
    }
  }

  private void deepCopyForwardEdges(DataStructureFactory dataStructureFactory, GmEdgeTable sourceEdgeTable) {
    this.begin = dataStructureFactory.cloneLongArrayParallel(sourceEdgeTable.begin);
    this.nodeIdx = dataStructureFactory.cloneIntArrayParallel(sourceEdgeTable.nodeIdx);
  }

  private void deepCopyReverseEdges(DataStructureFactory dataStructureFactory, GmEdgeTable sourceEdgeTable) {
    if (sourceEdgeTable.isReverseEdge()) {
      overrideReverseEdge(true);
      this.rBegin = dataStructureFactory.cloneLongArrayParallel(sourceEdgeTable.rBegin);
      this.rNodeIdx = dataStructureFactory.cloneIntArrayParallel(sourceEdgeTable.rNodeIdx);
      this.eRev2Idx = dataStructureFactory.cloneLongArrayParallel(sourceEdgeTable.eRev2Idx);
    }
  }

  /**
   * Copy of an non-identity edge key mapping. Identity edge key mappings
   * are not copied, a new identity mapping is created instead.
   */
  private void deepCopyEdgeKeyMapping(DataStructureFactory dataStructureFactory, GmEdgeTable sourceEdgeTable,
      boolean copyEdgeKey) {
    // edgeKeyMapping
    if (sourceEdgeTable.isIdentityEdgeKeyMapping() || !copyEdgeKey) {
      // Identity mappings are rebuilt rather than cloned, and non-identity ones are cloned only
      // when copyEdgeKey is set.
      this.edgeKeyMapping = new IdentityEdgeKeyMapping(this);
    } else {
      assert sourceEdgeTable.edgeKeyMapping != null;
      final LongArray edgeKey = ((EdgeKeyMappingImpl) sourceEdgeTable.edgeKeyMapping).getArray();

      final LongArray edgeKeyClone;
      edgeKeyClone = dataStructureFactory.cloneLongArrayParallel(edgeKey);
      createEdgeKeyMapping(edgeKeyClone);
    }
  }

  /**
   * Creates a copy of this edgetable to be used with newSourceTable as its src indexing table and newDestinationTable
   * as the dst indexing table Copies the key <-> id map
   */
  public GmEdgeTable copy(GmVertexTable newSourceTable, GmVertexTable newDestinationTable) {
    return copy(getArrayFactory(), newSourceTable, newDestinationTable);
  }

  /**
   * Creates a copy of this edgetable to be used with newSourceTable as its src indexing table and newDestinationTable
   * as the dst indexing table
   */
  public GmEdgeTable copy(
      DataStructureFactory dataStructureFactory,
      GmVertexTable newSourceTable,
      GmVertexTable newDestinationTable
  ) {
    return copy(dataStructureFactory, newSourceTable, newDestinationTable, true);
  }

  /**
   * Creates a copy of this edgetable to be used with newSourceTable as its src indexing table and newDestinationTable
   * as the dst indexing table Copies the key <-> id map if copyKeyMapping is turned on
   */
  public GmEdgeTable copy(
      DataStructureFactory dataStructureFactory,
      GmVertexTable newSourceTable,
      GmVertexTable newDestinationTable,
      boolean copyKeyMapping
  ) {
    return new GmEdgeTable(dataStructureFactory, this, newSourceTable, newDestinationTable, copyKeyMapping, true);
  }

  public GmEdgeTable shallowCopy(GmVertexTable newSourceTable, GmVertexTable newDestinationTable) {
    return shallowCopy(getArrayFactory(), newSourceTable, newDestinationTable);
  }

  public GmEdgeTable shallowCopy(
      DataStructureFactory dataStructureFactory,
      GmVertexTable newSourceTable,
      GmVertexTable newDestinationTable
  ) {
    return shallowCopy(dataStructureFactory, newSourceTable, newDestinationTable, true);
  }

  public GmEdgeTable shallowCopy(
      DataStructureFactory dataStructureFactory,
      GmVertexTable newSourceTable,
      GmVertexTable newDestinationTable,
      boolean copyKeyMapping
  ) {
    return new GmEdgeTable(dataStructureFactory, this, newSourceTable, newDestinationTable, copyKeyMapping, false);
  }

  @Override
  public GmVertexTable getSourceTable() {
    return sourceTable;
  }

  @Override
  public GmVertexTable getDestinationTable() {
    return destinationTable;
  }

  public void optimize() {
    begin = rleEncode(begin);
    rBegin = rleEncode(rBegin);

    nodeIdx = ArrayUtils.tryTypeStrengthReduction(dataStructureFactory, nodeIdx);
    rNodeIdx = ArrayUtils.tryTypeStrengthReduction(dataStructureFactory, rNodeIdx);
    eRev2Idx = ArrayUtils.tryTypeStrengthReduction(dataStructureFactory, eRev2Idx);
  }

  private LongArray rleEncode(LongArray array) {
    if (array != null && !(array instanceof RleEncodedLongArray)) {
      final long rleValuesCount = RleEncodedLongArray.getRleValuesCount(array);
      // The array is encoded only if the run count is at least about 10% below its length.
      // Example: length 1000 encodes with 900 runs (990 < 1000), but not with 910 (1001).
      if (1.1 * rleValuesCount < array.length()) {
        final LongArray optimizedBegin = new RleEncodedLongArray(dataStructureFactory, array);
        // release previous begin array and reassign
        array.close();
        return optimizedBegin;
      }
    }
    return array;
  }

  public void overrideGraphData(LongArray beginArray, IntArray nodeIdxArray) {
    // The old array is not closed when the caller passes the same object back, since that would
    // free the new data.
    if (begin != null && begin != beginArray) {
      begin.close();
    }
    begin = beginArray;
    // The source vertex count is derived as begin length minus one. toIntExact throws if that does
    // not fit an int.
    sourceTable.overrideNumVertices(Math.toIntExact(begin.length()) - 1);

    AutoCloseableHelper.closeAll(nodeIdx);
    nodeIdx = nodeIdxArray;
    // The new nodeIdx ordering is unknown, so operations that need semi-sorting reject the table
    // until doSemiSort runs.
    semiSorted = false; // since we cannot know (nor care) whether this is the case, do this
  }

  public void overrideGraphData(long[] beginArray, IntArray nodeIdxArray) {
    overrideGraphData(beginArray != null ? dataStructureFactory.convert(beginArray) : null, nodeIdxArray);
  }

  public void overrideGraphData(
      LongArray beginArray,
      LongArray rBeginArray,
      IntArray nodeIdxArray,
      IntArray nodeRIdxArray
  ) {
    // Each side is also compared against the other incoming array, so an array that is reused in
    // the other role is not closed.
    if (begin != null && begin != beginArray && begin != rBeginArray) {
      begin.close();
    }
    begin = beginArray;

    if (rBegin != null && rBegin != rBeginArray && rBegin != beginArray) {
      rBegin.close();
    }
    rBegin = rBeginArray;

    sourceTable.overrideNumVertices(Math.toIntExact(begin.length()) - 1);

    nodeIdx = nodeIdxArray;

    rNodeIdx = nodeRIdxArray;
  }

  public DataStructureFactory getArrayFactory() {
    return dataStructureFactory;
  }

  public boolean isIdentityEdgeKeyMapping() {
    return edgeKeyMapping.isIdentityKeyMapping();
  }

  public long idxToEdgeId(long idx) {
    return idx;
  }

  public long rIdxToEdgeId(long idx) {
    return eRev2Idx(idx);
  }

  public boolean isReverseEdge() {
    return reverseEdge;
  }

  public boolean isFrozen() {
    return true;
  }

  /**
   * Returns the <code>semiSorted</code> property.
   *
   * @return true if the edge table is semi sorted
   */
  @Override
  public boolean isSemiSorted() {
    return semiSorted;
  }

  @Override
  public int numSourceVertices() {
    return sourceTable.numVertices();
  }

  @Override
  public int numDestinationVertices() {
    return destinationTable.numVertices();
  }

  /**
   * Returns the number of elements in this edge table, which equals the number of edges.
   *
   * @return number of elements of this edge table
   */
  @Override
  public long numElements() {
    return numEdges();
  }

  @Override
  public long numEdges() {
    return nodeIdx.length();
  }

  @Override
  public void localIterateNeighbors(int vertexId, NodeConsumer c) {
    for (long idx = this.begin(vertexId); idx < this.begin(vertexId + 1); ++idx) {
      c.accept(this.nodeIdx(idx));
    }
  }

  @Override
  public void localIterateNeighbors(int vertexId, NodeConsumerWithIndex c) {
    for (long idx = this.begin(vertexId); idx < this.begin(vertexId + 1); ++idx) {
      c.accept(this.nodeIdx(idx), idx);
    }
  }

  @Override
  public void localIterateWithProperty(int vertexId, GmDoubleProperty prop, NodeConsumerWithDouble c) {
    for (long idx = this.begin(vertexId); idx < this.begin(vertexId + 1); ++idx) {
      c.accept(this.nodeIdx(idx), idx, prop.get(idx));
    }
  }

  @Override
  public void localIterateNeighborsRev(int vertexId, NodeConsumer c) {
    for (long idx = this.rBegin(vertexId); idx < this.rBegin(vertexId + 1); ++idx) {
      c.accept(this.rNodeIdx(idx));
    }
  }

  @Override
  public void localIterateNeighborsRev(int vertexId, NodeConsumerWithIndex c) {
    for (long idx = this.rBegin(vertexId); idx < this.rBegin(vertexId + 1); ++idx) {
      c.accept(rNodeIdx(idx), eRev2Idx(idx));
    }
  }

  public void overrideSemiSorted(boolean semiSorted) {
    this.semiSorted = semiSorted;
  }

  public void overrideReverseEdge(boolean reverseEdge) {
    this.reverseEdge = reverseEdge;
  }

  public void overrideEdgeMapping(boolean edgeMapping) {
    this.edgeMapping = edgeMapping;
  }

  @Override
  public IdType getEntityKeyType() {
    return getEdgeKeyType();
  }

  public IdType getEdgeKeyType() {
    return IdType.LONG;
  }

  /**
   * Returns the node index of the source of the edge.
   *
   * If reverse edges are available and the destination has few incoming edges, the source is looked up through the
   * reverse edges via {@link #nodeIdxSrc2(long)}; otherwise it is found by a binary search on the begin array.
   *
   * @param eid
   *          the edge id
   * @return the node index of the source
   */
  public int nodeIdxSrc(long eid) {
    int to_node = nodeIdx(eid);
    // The reverse scan costs about the destination's in-degree, while the binary search costs
    // about log2 of the source vertex count. The scan is used only when it is shorter. Example:
    // with 1,000,000 source vertices log2 is about 19.9, so a destination with 5 incoming edges is
    // scanned through its reverse edges.
    if (reverseEdge && Math.log(numSourceVertices()) / Math.log(2) > rBegin(to_node + 1) - rBegin(to_node)) {
      return nodeIdxSrc2(eid);
    } else {
      if (!semiSorted) {
        throw new IllegalStateException(ErrorMessages.getMessage("GRAPH_NOT_SEMISORTED"));
      }
      int from_node = Math.toIntExact(BinarySearch.exactSearch(begin, eid));
      if (from_node < 0) {
        // A negative result encodes the insertion point as -(point)-1, so -r-2 is the last vertex
        // whose begin lies below eid.
        from_node = -from_node - 2;
      }
      // An exact hit can land on a vertex with no out-edges that shares its begin with the next
      // vertex, so this loop advances to the vertex whose range actually contains eid. Example:
      // begin=[0,2,2,5] and eid=2 may hit vertex 1, and the loop moves on to vertex 2.
      while (from_node < numSourceVertices() && eid >= begin(from_node + 1)) {
        from_node++;
      }
      return from_node;
    }
  }

  public int getEdgeSource(long edgeId) {
    return nodeIdxSrc(edgeId);
  }

  public int getEdgeDestination(long edgeId) {
    return nodeIdx(edgeId);
  }

  /**
   * Returns the node index of the source id of an edge by scanning the reverse edges of its destination.
   *
   * @param eid
   *          the edge id
   * @return the node index of the source id, or -1 if it is not found
   */
  int nodeIdxSrc2(long eid) {
    if (!reverseEdge) {
      throw new IllegalStateException(ErrorMessages.getMessage("GRAPH_NO_REVERSE_EDGES"));
    }
    int to_node = nodeIdx(eid);
    for (long r_idx = rBegin(to_node); r_idx < rBegin(to_node + 1); r_idx++) {
      if (eRev2Idx(r_idx) == eid) {
        return rNodeIdx(r_idx);
      }
    }
    return -1;
  }

  public final long begin(int idx) {
    return begin.get(idx);
  }

  public final void begin(int idx, long val) {
    begin.set(idx, val);
  }

  public final int nodeIdx(long idx) {
    return nodeIdx.get(idx);
  }

  public final void nodeIdx(long idx, int val) {
    nodeIdx.set(idx, val);
  }

  public final long rBegin(int nodeIdx) {
    return getRBegin().get(nodeIdx);
  }

  public final void rBegin(int idx, long val) {
    getRBegin().set(idx, val);
  }

  public int rNodeIdx(long idx) {
    return getRNodeIdx().get(idx);
  }

  public void rNodeIdx(long idx, int val) {
    getRNodeIdx().set(idx, val);
  }

  public int rNodeIdxSrc(long r_idx) {
    return nodeIdx(eRev2Idx(r_idx));
  }

  public void rNodeIdxSrc(long r_idx, int val) {
    nodeIdx(eRev2Idx(r_idx), val);
  }

  public long eRev2Idx(long idx) {
    return eRev2Idx.get(idx);
  }

  public void eRev2Idx(long idx, long val) {
    eRev2Idx.set(idx, val);
  }

  public long eIdx2Idx(long idx) {
    // Without a mapping every edge is treated as never moved.
    return (eIdx2Idx == null) ? idx : eIdx2Idx.get(idx);
  }

  public void eIdx2Idx(long idx, long val) {
    eIdx2Idx.set(idx, val);
  }

  /**
   * Allocates memory to use a mapping between the iteration index while constructing the edge table and the eventual
   * location in the csr index
   */
  public void allocateMemoryForEdgeIdxMapping(long sizeNodeIdx) {
    // Shallow copies share their arrays, so they must never reallocate them.
    assert isResourceOwner : "Only an edge table that owns its resource can reallocate them";
    if (eIdx2Idx != null) {
      eIdx2Idx.close();
    }
    eIdx2Idx = dataStructureFactory.allocateLongArray(sizeNodeIdx, Initialize.NO_INIT);
  }

  /**
   * Releases data not required anymore after semi sorting
   */
  public void releaseSemiSortingMetaData() {
    if (eIdx2Idx != null) {
      eIdx2Idx.close();
    }
    eIdx2Idx = null;
    edgeMapping = false;
  }

  protected void allocateMemoryForReverseEdges(int numDestinationNodes, long numEdges) {
    assert isResourceOwner : "Only an edge table that owns its resource can reallocate them";
    if (rBegin != null) {
      rBegin.close();
    }
    // Zero initialisation is required because makeReverseEdges counts in-degrees into this array.
    rBegin = dataStructureFactory.allocateLongArray(numDestinationNodes + 1, Initialize.ZERO_INIT);

    if (rNodeIdx != null) {
      rNodeIdx.close();
    }
    rNodeIdx = dataStructureFactory.allocateIntArray(numEdges, Initialize.NO_INIT);

    if (eRev2Idx != null) {
      eRev2Idx.close();
    }
    eRev2Idx = dataStructureFactory.allocateLongArray(numEdges, Initialize.NO_INIT);
  }

  public void doSemiSort() {
    if (this.semiSorted) {
      return;
    }

    if (!edgeMapping) {
      // in case of a previous reset we turn this back on and need to allocate again
      allocateMemoryForEdgeIdxMapping(nodeIdx.length());
      edgeMapping = true;
    } else {
      edgeMapping = false;
    }

    doSemiSortForward();

    if (reverseEdge) {
      // The reverse lists are sorted before the remap, because this sort moves eRev2Idx entries
      // together with rNodeIdx. Only their values are rewritten afterwards.
      doSemiSortReverse();
      // Forward semi-sorting left eIdx2Idx[new]=old, while eRev2Idx still holds pre-sort forward
      // positions. Inverting the permutation into old->new lets the second loop rewrite every
      // reverse entry to the new forward edge id.
      final LongArray oldIdx2NewIdx = getArrayFactory().allocateLongArray(numEdges());

      Parallel.foreach(new ThreadPool.ForEachLong(numEdges()) {
        @Override
        @LoopName("FixRev2Idx-1")
        public void doSegment(long from, long to)
            throws InterruptedException {
          for (long edgeIdx = from; edgeIdx < to; edgeIdx++) {
            oldIdx2NewIdx.set(eIdx2Idx.get(edgeIdx), edgeIdx);
          }
        }
      });

      Parallel.foreach(new ThreadPool.ForEachLong(numEdges()) {
        @Override
        @LoopName("FixRev2Idx-2")
        public void doSegment(long from, long to)
            throws InterruptedException {
          for (long edgeIdx = from; edgeIdx < to; edgeIdx++) {
            eRev2Idx.set(edgeIdx, oldIdx2NewIdx.get(eRev2Idx.get(edgeIdx)));
          }
        }
      });

      oldIdx2NewIdx.close();
    }

    semiSorted = true;
  }

  public void doSemiSort(ObjectHolder<GmStringProperty> edgeLabel, List<GmProperty<?>> properties) {
    doSemiSort();
    updateEdgeLabelAndProperties(edgeLabel, properties);
    // The mapping is released only after labels and properties are permuted, because that
    // permutation reads eIdx2Idx.
    releaseSemiSortingMetaData();
  }

  /**
   * The mapping is required to have length numEdges() - the i'th entry states where the edge added in the i'th load is
   * now
   */
  public void updateEdgeProperties(List<GmProperty<?>> properties, LongArray array) {
    SemiSort.updateProperties(dataStructureFactory, properties, array);
    updateEdgeKeyMapping(array);
  }

  public void updateEdgeProperties(List<GmProperty<?>> properties, EdgeProperty mapping) {
    updateEdgeProperties(properties, mapping.array);
  }

  public void updateEdgeKeyMapping(LongArray array) {
    if (!this.edgeKeyMapping.isIdentityKeyMapping()) {
      EdgeKeyMappingImpl edgeKeyMapping = (EdgeKeyMappingImpl) this.edgeKeyMapping;
      LongProperty prop = new LongProperty(edgeKeyMapping.array);
      List<GmProperty<?>> edgeKeyMappingAsList = Collections.<GmProperty<?>>singletonList(prop);

      // The key array is permuted with the same mapping as the properties, so each key stays
      // attached to its edge. The assert below requires the permutation to happen in place on that
      // same array.
      SemiSort.updateProperties(dataStructureFactory, edgeKeyMappingAsList, array);
      // make sure this is an in-place sort
      assert edgeKeyMapping.array == prop.getLongArray();
    }
  }

  public void updateEdgeLabelAndProperties(
      ObjectHolder<GmStringProperty> edgeLabel,
      List<GmProperty<?>> properties
  ) {
    // Update edge key mapping only in case of non-identity mapping
    updateEdgeProperties(properties, eIdx2Idx);

    if (edgeLabel != null && edgeLabel.get() != null) {
      // Update edge label
      final List<GmProperty<?>> edgeLabelAsList = Collections.<GmProperty<?>>singletonList(edgeLabel.get());
      SemiSort.updateProperties(dataStructureFactory, edgeLabelAsList, eIdx2Idx);
      edgeLabel.set((GmStringProperty) edgeLabelAsList.get(0));
    }
  }

  private void doSemiSortForward() {
    // the mapping from iteration index to csr index has to be built during the edge build phase. therefore initialise
    Parallel.foreach(new ThreadPool.ForEachInt(numSourceVertices()) {
      @Override
      public void doSegment(int from, int to) {
        for (int idx = from; idx < to; ++idx) {
          for (long i = begin(idx); i < begin(idx + 1); ++i) {
            eIdx2Idx.set(i, i);
          }
        }
      }
    });

    SemiSort.semiSort(begin, nodeIdx, eIdx2Idx);
  }

  private void doSemiSortReverse() {
    if (reverseEdge) {
      SemiSort.semiSort(rBegin, rNodeIdx, eRev2Idx);
    } else {
      throw new IllegalStateException("doSemiSortReverse: call makeReverseEdges first");
    }
  }

  public boolean hasEdgeTo(int src, int dst) {
    return isNeighbor(src, dst);
  }

  protected long randLong(long max, @Nullable PgxRandom rand) {
    // A null rand falls back to this table's SplittableRandom.
    return (rand == null) ? random.nextLong(max) : rand.rand(max);
  }

  protected int randInt(int max, @Nullable PgxRandom rand) {
    return (rand == null) ? random.nextInt(max) : rand.rand(max);
  }

  public long randomEdge() {
    return randomEdge(null);
  }

  public long randomEdge(@Nullable PgxRandom rand) {
    // Only empty vertex tables are rejected here. With vertices but zero edges and no PgxRandom
    // given, SplittableRandom.nextLong(0) throws IllegalArgumentException.
    if (numSourceVertices() == 0 || numDestinationVertices() == 0) {
      throw new IllegalStateException("cannot pick randomEdge() of empty graph");
    }
    return randLong(numEdges(), rand);
  }

  public int pickRandomNeighbor(int vertexId) {
    return pickRandomNeighbor(vertexId, null);
  }

  public int pickRandomNeighbor(int vertexId, @Nullable PgxRandom rand) {
    // The out-degree must fit an int, and toIntExact throws otherwise.
    final int outCount = Math.toIntExact(begin(vertexId + 1) - begin(vertexId));
    if (outCount == 0) {
      throw new RuntimeException("node " + vertexId + " does not have any neighbors");
    }

    return nodeIdx(begin(vertexId) + randInt(outCount, rand));
  }

  @Override
  public void makeReverseEdges() {
    // there is no point in making reverse edges for non-directed (non-bipartite,
    // non-multi-partite, etc.) whole-graph representation, in which there's
    // only one vertex table.
    if (isDirected() || sourceTable != destinationTable) {
      if (!reverseEdge) {
        // This builds the reverse CSR as a counting sort. The first pass counts in-degrees into
        // the zero-initialised rBegin and gives each edge a slot among its destination's in-edges.
        // A prefix sum then turns the counts into start offsets, and a final pass places each edge
        // at rBegin(dest)+slot.
        allocateMemoryForReverseEdges(numDestinationVertices(), numEdges());
        final GmEdgeProperty loc =
            new EdgeProperty(this.dataStructureFactory.allocateLongArray(numEdges(), Initialize.NO_INIT));

        Throwable t = null;
        try {
          Parallel.foreach(new ThreadPool.ForEachLong(numEdges()) {
            @Override
            @LoopName("InitLoc")
            public void doSegment(long from, long to)
                throws InterruptedException {
              for (long e = from; e < to; ++e) {
                int dest = nodeIdx(e);
                // increments by side-effect both rBegin(dest) and returns the old value
                long location = UnsafeUtils.atomicFetchAndAdd(rBegin, dest, 1L);
                loc.set(e, location);
              }
            }
          });

          // This is an exclusive prefix sum done sequentially, so each rBegin(i) becomes the start
          // offset of vertex i. Example: counts [2,0,3] become [0,2,2] with rBegin(3)=5.
          long sum = 0;
          for (int i = 0; i < numDestinationVertices(); ++i) {
            long sumOld = sum;
            sum += rBegin(i);
            rBegin(i, sumOld);
          }
          rBegin(numDestinationVertices(), sum);

          Parallel.foreach(new ThreadPool.ForEachInt(numSourceVertices()) {
            @Override
            @LoopName("UpdateDestination")
            public void doSegment(int from, int to) {
              for (int i = from; i < to; i++) {
                long fromE = begin(i);
                long toE = begin(i + 1);
                assert (toE - fromE) < Integer.MAX_VALUE : (toE - fromE);
                int range = (int) (toE - fromE);
                for (int e0 = 0; e0 < range; ++e0) {
                  long e = e0 + fromE;
                  int dest = nodeIdx(e);
                  long rEdgeIdx = rBegin(dest) + loc.get(e);
                  eRev2Idx(rEdgeIdx, e);
                  rNodeIdx(rEdgeIdx, i);
                }
              }
            }
          });

        } catch (Throwable e1) {
          // The first failure is kept so that a failure while closing loc is attached to it as
          // suppressed instead of replacing it.
          t = e1;
          throw e1;
        } finally {
          if (loc != null) {
            try {
              loc.close();
            } catch (Throwable e2) {
              if (t != null) {
                t.addSuppressed(e2);
              } else {
                throw e2;
              }
            }
          }
        }

        // The flag is set only after all three passes finish. If they throw, the table keeps
        // reporting no reverse edges.
        reverseEdge = true;

        if (semiSorted) {
          doSemiSortReverse();
        }
      }
    }
  }

  public boolean isNeighbor(int source, int destination) {
    if (!semiSorted) {
      throw new IllegalStateException(ErrorMessages.getMessage("GRAPH_NOT_SEMISORTED"));
    }

    if (localOutDegree(source) == 0L) {
      return false;
    }
    // The reverse lists are searched only when they exist, for a source with more than 512
    // out-edges and more out-edges than the destination has in-edges.
    if (reverseEdge && localOutDegree(source) > IS_NEIGHBOR_SWITCH_THRESHOLD && localOutDegree(source) > localInDegree(destination)) {
      if (localInDegree(destination) == 0L) {
        return false;
      }
      return findDestination(rNodeIdx, rBegin(destination), rBegin(destination + 1), source);
    } else {
      return findDestination(nodeIdx, begin(source), begin(source + 1), destination);
    }
  }

  /**
   * Searches given the sorted array iterator for the specified offset destination vertex. If the destination vertex can
   * be found, then true is return, otherwise false. This method applies as well the sequential search as the binary
   * search dependent on the number of the vertices.
   *
   * @param neighborArray
   *          the sorted neighbor array
   * @param first
   *          the first index of the neighbor array
   * @param last
   *          the last index of the neighbor array
   * @param destination
   *          the destination vertex
   * @return true if the neighbor array contains the specified destination
   */
  private boolean findDestination(IntArray neighborArray, long first, long last, int destination) {
    long index;
    // Ranges shorter than 32 entries use a sequential lower-bound search.
    if (last - first < 32) {
      index = SequentialSearch.lowerBound(neighborArray, first, last, destination);
    } else {
      index = BinarySearch.lowerBound(neighborArray, first, last, destination);
    }
    // A lower bound may equal last or point at a larger vertex id, so both checks are needed for a
    // match.
    return index < last && neighborArray.get(index) == destination;
  }

  public boolean isDirected() {
    return true;
  }

  @Override
  public long getSizeInBytes() {
    return getTopologySizeInBytes() + getKeyMappingSizeInBytes();
  }

  public long getTopologySizeInBytes() {
    long bytes = 0;
    if (begin != null) {
      bytes += begin.getSizeInBytes();
    }

    if (nodeIdx != null) {
      bytes += nodeIdx.getSizeInBytes();
    }

    if (rBegin != null) {
      bytes += rBegin.getSizeInBytes();
    }

    if (rNodeIdx != null) {
      bytes += rNodeIdx.getSizeInBytes();
    }

    if (eRev2Idx != null) {
      bytes += eRev2Idx.getSizeInBytes();
    }
    return bytes;
  }

  public long getKeyMappingSizeInBytes() {
    return edgeKeyMapping.getSizeInBytes();
  }

  public void clearRNodeIdx() {
    AutoCloseableHelper.closeAll(rNodeIdx, eRev2Idx);

    rNodeIdx = null;
    eRev2Idx = null;
  }

  @Override
  public EdgeKeyMapping getEdgeKeyMapping() {
    return edgeKeyMapping;
  }

  public LongArray getBegin() {
    return begin;
  }

  public LongArray getERev2Idx() {
    return eRev2Idx;
  }

  public LongArray getEIdx2Idx() {
    if (eIdx2Idx == null) {
      throw new IllegalStateException("EIdx2Idx only present during semi sorting");
    }
    return eIdx2Idx;
  }

  public IntArray getNodeIdx() {
    return nodeIdx;
  }

  public IntArray getRNodeIdx() {
    return rNodeIdx;
  }

  /**
   * Replaces the edge key mapping.
   *
   * @param edgeKeyMapping
   *          The new edge key mapping
   */
  public void overrideEdgeKeyMapping(EdgeKeyMapping edgeKeyMapping) {
    assert edgeKeyMapping != null;
    this.edgeKeyMapping = edgeKeyMapping;
  }

  /**
   * Sets the edgeKeyMapping to an IdentityEdgeKeyMapping.
   *
   */
  public void dropEdgeKeyMapping() {
    // A shallow copy shares the mapping with its source, so only the owner closes it.
    if (isResourceOwner) {
      AutoCloseableHelper.closeAll(edgeKeyMapping);
    }
    overrideEdgeKeyMapping(new IdentityEdgeKeyMapping(this));
  }

  /**
   * Replaces the edge key mapping with one that maps each edge id to itself as key.
   */
  public void createBasicEdgeKeyMapping() {
    AutoCloseableHelper.closeAll(edgeKeyMapping);
    // Every entry is overwritten below with its own index, so allocation-time contents never
    // matter.
    final LongArray edgeKeyMapping = dataStructureFactory.allocateLongArray(nodeIdx.length());
    Parallel.foreach(new ThreadPool.ForEachLong(nodeIdx.length()) {
      @Override
      public void doSegment(long from, long to)
          throws InterruptedException {
        for (long i = from; i < to; i++) {
          edgeKeyMapping.set(i, i);
        }
      }
    });
    createEdgeKeyMapping(edgeKeyMapping);
  }

  public void createEdgeKeyMapping(LongArray array) {
    this.edgeKeyMapping = new EdgeKeyMappingImpl(array);
  }

  /**
   * Returns the edge id for an edge key.
   */
  @Override
  public long keyToId(Object key) {
    return edgeKeyToId(key);
  }

  /**
   * Returns the edge id for an edge key.
   *
   * @return the edge id
   */
  public long edgeKeyToId(Object key) {
    return edgeKeyMapping.keyToId(key);
  }

  /**
   * Returns an edge's key from its id.
   *
   * @param id
   *          edge's id
   *
   * @return edge's key
   */
  @Override
  public Object idToKey(long id) {
    return edgeId2Key(id);
  }

  /**
   * Returns an edge's original key from its assigned id.
   *
   * @param id
   *          the edge's assigned id
   *
   * @return the edge's original key
   */
  public Object edgeId2Key(long id) {
    return edgeId2LongKey(id);
  }

  /**
   * Returns an edge's original long key from its assigned id.
   *
   * @param id
   *          the edge's assigned id
   *
   * @return the edge's original long key
   */
  public long edgeId2LongKey(long id) {
    return edgeKeyMapping.idToLongKey(id);
  }

  /**
   * Sets the mapping from key to id for an edge.
   *
   * @param key
   *          edge's key
   * @param id
   *          edge's id
   */
  public void edgeKeyToId(long key, long id) {
    edgeKeyMapping.setKey(key, id);
  }

  /**
   * Sets the mapping from key to id for an edge.
   *
   * @param key
   *          edge's key
   * @param id
   *          edge's id
   */
  public void edgeKeyToId(Long key, int id) {
    edgeKeyToId(key.longValue(), id);
  }

  /**
   * Returns an edge's id (i.e. the position in the edge data array) from its key, src and dst.
   *
   * <p>
   * In case the edge key is not unique, the first edge's id fulfilling all criteria is returned.
   *
   * @param edgeKey
   *          the edge key
   * @param src
   *          the edge's src
   * @param dst
   *          the edge's dst
   * @return edge's id, or {@code -1} if not found
   */
  public long edgeKeyToId(Object edgeKey, int src, int dst) {
    if (!semiSorted) {
      throw new IllegalStateException(ErrorMessages.getMessage("GRAPH_NOT_SEMISORTED"));
    }

    // Only numeric keys are accepted, and they are compared as long values.
    if (!Number.class.isAssignableFrom(edgeKey.getClass())) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("UNSUPPORTED_EDGE_KEY_TYPE", edgeKey.getClass()));
    }

    final long edgeKeyLong = ((Number) edgeKey).longValue();
    final long first = begin(src);
    final long last = begin(src + 1);
    // This is the first position in src's range whose destination is not below dst.
    long index = BinarySearch.lowerBound(nodeIdx, first, last, dst);
    while (index < last && nodeIdx(index) == dst && edgeId2LongKey(index) != edgeKeyLong) {
      index++;
    }
    // Reaching the end of src's range or of dst's run means no matching key was found.
    if (index == last || nodeIdx(index) != dst) {
      return -1L;
    }

    assert edgeId2LongKey(index) == edgeKeyLong;
    return index;
  }

  public void overrideERev2Idx(LongArray eRev2Idx) {
    assert eRev2Idx != null;
    AutoCloseableHelper.closeAll(this.eRev2Idx);
    this.eRev2Idx = eRev2Idx;
  }

  @Override
  public void close() {
    // Only an owning table frees its arrays, so shallow copies can be closed without affecting the
    // table they share data with.
    if (isResourceOwner) {
      AutoCloseableHelper.closeAll(begin, nodeIdx, rBegin, rNodeIdx, eRev2Idx, eIdx2Idx, edgeKeyMapping);
    }
  }

  /**
   * @return the underlying array structure. may be null. do not modify. relevant for copies
   */
  public LongArray getRBegin() {
    return rBegin;
  }

  public String edgeToString(long edge) {
    final String output;
    // -1 is the nil edge and prints as NIL instead of being looked up as a key.
    if (edge == -1L) {
      output = "NIL";
    } else {
      output = Objects.toString(edgeId2Key(edge));
    }

    return output;
  }

  @Override
  public long localOutDegree(int n) {
    return begin(n + 1) - begin(n);
  }

  @Override
  public long localInDegree(int n) {
    if (!reverseEdge) {
      throw new UnsupportedOperationException("reverse edges don't exist");
    }
    return rBegin(n + 1) - rBegin(n);
  }

  public LongIterable getEdgeId(int node1, int node2, Direction direction) {
    if (direction == Direction.BOTH) {
      throw new UnsupportedOperationException("only incoming or outcoming supported");
    }
    if (direction == Direction.INCOMING) {
      // After the swap node1 is always the forward source and node2 the forward destination, for
      // both directions.
      int tmp = node1;
      //noinspection SuspiciousNameCombination
      node1 = node2;
      node2 = tmp;
    }
    long edgeId;
    // The shorter adjacency list is searched. localInDegree is reached only when reverse edges
    // exist.
    if (reverseEdge && localOutDegree(node1) > localInDegree(node2)) {
      long revEdgeId = getEdgeIdx(rNodeIdx, rBegin(node2), rBegin(node2 + 1), node1);
      // A reverse position is turned into the forward edge id. -1 passes through unchanged.
      edgeId = (revEdgeId == -1L ? revEdgeId : eRev2Idx(revEdgeId));
    } else {
      edgeId = (getEdgeIdx(nodeIdx, begin(node1), begin(node1 + 1), node2));
    }
    if (edgeId == -1L) {
      return () -> LongIterators.EMPTY_ITERATOR;
    }
    // step back to the first edge from node1 to node2
    while (edgeId >= 0 && edgeId >= begin(node1) && nodeIdx(edgeId) == node2) {
      edgeId--;
    }
    edgeId++;
    return new FoundEdgeIterable(nodeIdx, edgeId, begin(node1 + 1), node2, getEdgeIdGetter());
  }

  /**
   * @return index or -1 if no edge is found
   */
  protected long getEdgeIdx(IntArray array, long start, long end, int value) {
    // Binary search requires sorted neighbour lists, so unsorted tables and ranges of at most 16
    // entries are scanned linearly.
    if (semiSorted && end - start > BINARY_SEARCH_THRESHOLD) {
      return getEdgeIdByBinarySearch(array, start, end, value);
    }
    return getEdgeIdByLinearSearch(array, start, end, value);
  }

  private long getEdgeIdByBinarySearch(IntArray array, long start, long end, int value) {
    final long ret = BinarySearch.exactSearch(array, start, end, value);
    return (ret < 0) ? -1L : ret;
  }

  private long getEdgeIdByLinearSearch(IntArray array, long start, long end, int value) {
    for (long i = start; i < end; ++i) {
      if (array.get(i) == value) {
        return i;
      }
    }
    return -1L;
  }

  protected LongStream getEdgeStream(int vertex, LongArray beginArray) {
    final long startEdge = beginArray.get(vertex);
    final long endEdge = beginArray.get(vertex + 1);
    return LongStream.range(startEdge, endEdge);
  }

  // edge ID, not edge key
  public LongStream getEdgeIdStream(int vertex, Direction direction) {
    switch (direction) {
      case OUTGOING:
        return getEdgeStream(vertex, begin);
      case INCOMING:
        assert rBegin != null : "no reverse edges available";
        // Incoming edges are listed by reverse position, so each is mapped back to its forward
        // edge id.
        return getEdgeStream(vertex, rBegin).map(this::eRev2Idx);
      case BOTH:
        return LongStream.concat(getEdgeIdStream(vertex, Direction.OUTGOING),
            getEdgeIdStream(vertex, Direction.INCOMING));
      default:
        throw new IllegalArgumentException(direction.toString());
    }
  }

  public IntStream getNeighborIdStream(int vertex, Direction direction) {
    switch (direction) {
      case OUTGOING:
        return getEdgeStream(vertex, begin).mapToInt(this::nodeIdx);
      case INCOMING:
        return getEdgeStream(vertex, rBegin).mapToInt(this::rNodeIdx);
      case BOTH:
        return IntStream.concat(getNeighborIdStream(vertex, Direction.OUTGOING),
            getNeighborIdStream(vertex, Direction.INCOMING));
      default:
        throw new IllegalArgumentException(direction.toString());
    }
  }

  @Override
  public GmVertexTable getSourceTableForDirection(Direction direction) {
    // Every direction other than OUTGOING, including BOTH, selects the reverse role.
    return getSourceTableForDirection(direction == Direction.OUTGOING);
  }

  public GmVertexTable getSourceTableForDirection(boolean forward) {
    return forward ? getSourceTable() : getDestinationTable();
  }

  @Override
  public GmVertexTable getDestinationTableForDirection(Direction direction) {
    return getDestinationTableForDirection(direction == Direction.OUTGOING);
  }

  public GmVertexTable getDestinationTableForDirection(boolean forward) {
    return forward ? getDestinationTable() : getSourceTable();
  }

  public LongArray getBeginForDirection(Direction direction) {
    return getBeginForDirection(direction == Direction.OUTGOING);
  }

  public LongArray getBeginForDirection(boolean forward) {
    return forward ? begin : rBegin;
  }

  public IntArray getNodeIdxForDirection(Direction direction) {
    return getNodeIdxForDirection(direction == Direction.OUTGOING);
  }

  public IntArray getNodeIdxForDirection(boolean forward) {
    return forward ? nodeIdx : rNodeIdx;
  }

  public GmGraph.EdgeIdGetter getEdgeIdGetter() {
    return idx -> idx;
  }

  public GmGraph.EdgeIdGetter getEdgeIdGetter(Direction direction) {
    switch (direction) {
      case OUTGOING:
        return GmGraph.EdgeIdGetter.identity();
      case INCOMING:
        assert isReverseEdge() : "reverse edges required";
        return GmGraph.EdgeIdGetter.handleNil(eRev2Idx::get);
      default:
        throw new IllegalEnumConstantException(direction);
    }
  }


  public KeyConverter getEdgeKeyConverter() {
    return edgeKeyConverter;
  }

  public void validate() {
    // begin must be exactly one longer than the number of source vertices.
    Validations.assertEquals(numSourceVertices(), getBegin().length() - 1, "begin");
    if (isReverseEdge()) {
      Objects.requireNonNull(getRBegin());
      Objects.requireNonNull(getRNodeIdx());
      Objects.requireNonNull(getERev2Idx());

      Validations.assertEquals(numDestinationVertices(), getRBegin().length() - 1, "rBegin");
      Validations.assertEquals(numEdges(), getRNodeIdx().length(), "rNodeIdx");
      Validations.assertEquals(numEdges(), getERev2Idx().length(), "eRev2Idx");
    }
    // The key mapping must hold exactly one key per edge.
    Validations.assertEquals(numEdges(), getEdgeKeyMapping().getKeyCount(), "edgeKeyMapping");
    validateEdgeArray();
  }

  protected void validateEdgeArray() {
    Validations.assertEquals(numEdges(), getNodeIdx().length(), "nodeIdx");
  }

  /**
   * May invalidate cache entries belonging to this edge table. Overriding this function is optional, default does
   * nothing.
   */
  public void invalidateCaches() {
  }
}
