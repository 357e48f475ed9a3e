/*
 * Presents a base GmGraph plus a set of added edges as one read-only graph addressed by dense
 * vertex ids. Each dense vertex owns a pair of entries in denseBegin, and a pair in denseBeginRev
 * for reverse edges. The highest bits of that pair select where its neighbors live: a plain range
 * in the source graph's node index, a range in the materialized arrays, or both ranges merged on
 * the fly. Stored neighbor ids are merged ids, with source vertices first and added vertices after
 * them, and denseToSparseMapper turns them into dense ids before any consumer sees them. Degree,
 * neighbor, property, common-neighbor and key lookups all decode the same entry pair.
 */
package oracle.pgx.runtime.gmgraphwithdelta;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.MutableLong;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Graph;
import oracle.pgx.runtime.NodeConsumer;
import oracle.pgx.runtime.NodeConsumerWithIndex;
import oracle.pgx.runtime.commonneighbor.CommonNeighborStrategy;
import oracle.pgx.runtime.commonneighbor.DeltaCommonNeighborIterator;
import oracle.pgx.runtime.commonneighbor.GmGraphWithDeltaCommonNeighborStrategy;
import oracle.pgx.runtime.commonneighbor.LocalCommonNeighborContext;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.EfficientMapper;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GmGraphWithDelta implements Graph, Measurable {

  private static final Logger LOG = LoggerFactory.getLogger(GmGraphWithDelta.class);

  /**
   * Base graph. Its begin and node index arrays are indexed by merged id, and its vertices hold
   * merged ids 0 to source.numNodes()-1.
   */
  private final GmGraph source;
  /**
   * Maps keys of vertices that appear only in the added edges to ids counted from zero. When null,
   * such keys are their own int values.
   */
  private final VertexKeyMapping addedEdgesKeyMapping;
  /**
   * Converts between the two id spaces: keyToId takes a dense id to a merged id, and idToIntKey
   * takes a merged id back to a dense id.
   */
  public final EfficientMapper denseToSparseMapper;

  /**
   * Counts dense vertices, added ones included; getVertexKeyMapping and graphEquals loop over
   * exactly this many ids.
   */
  private final int numNodes;
  private final long numEdges;
  /**
   * When true, the reverse arrays are left out of the size accounting and graphEquals skips the
   * reverse-neighbor comparison.
   */
  private final boolean undirected;

  /**
   * Two longs per dense vertex, at 2*id and 2*id+1. If the first has its highest bit clear, the
   * list is the source range [from, to). If the first is marked and the second is clear, the list
   * is the materialized range [value(from), to). If both are marked, the source range of the
   * vertex's merged id is merged with materialized [value(from), value(to)).
   */
  private final LongArray denseBegin;
  /**
   * Same encoding for incoming edges, read against the source graph's reverse arrays and
   * materializedNodeIdxRev.
   */
  private final LongArray denseBeginRev;

  /**
   * Merged neighbor ids of materialized ranges, indexed by the unmarked offsets decoded from
   * denseBegin.
   */
  private final IntArray materializedNodeIdx;
  private final IntArray materializedNodeIdxRev;
  /**
   * Maps an unmarked position in materializedNodeIdxRev to the edge index that reverse index
   * consumers receive in place of that position.
   */
  private final LongArray materializedEdgeRev2Idx;

  /* debug info */
  private long debugIterNbrs;
  /**
   * These counters only grow inside assert statements, so they stay zero unless assertions are
   * enabled; the != -1L test only gives each increment a boolean form.
   */
  private long debugIterNbrsSource;
  private long debugIterNbrsOnTheFly;
  private long debugIterNbrsMaterialized;

  /**
   * Stores the prebuilt arrays by reference, without checking them. They stay in use for the
   * graph's lifetime, and close() releases them.
   */
  public GmGraphWithDelta(GmGraph source, VertexKeyMapping addedEdgesKeyMapping, EfficientMapper denseToSparseMapper, int numNodes, long numEdges, boolean undirected,
      LongArray denseBegin, LongArray denseBeginRev, IntArray materializedNodeIdx, IntArray materializedNodeIdxRev, LongArray materializedEdgeRev2Idx) {
    this.source = source;
    this.numNodes = numNodes;
    this.numEdges = numEdges;
    this.undirected = undirected;
    this.addedEdgesKeyMapping = addedEdgesKeyMapping;
    this.denseToSparseMapper = denseToSparseMapper;
    this.denseBegin = denseBegin;
    this.denseBeginRev = denseBeginRev;
    this.materializedNodeIdx = materializedNodeIdx;
    this.materializedNodeIdxRev = materializedNodeIdxRev;
    this.materializedEdgeRev2Idx = materializedEdgeRev2Idx;
  }

  @Override
  public void makeReverseEdges() {
    // Reverse arrays arrive through the constructor, so building them afterwards is refused.
    throw new UnsupportedOperationException("reverse edges are automatically created for delta graphs");
  }

  @Override
  public boolean isSemiSorted() {
    return true;
  }

  @Override
  public int numNodes() {
    return numNodes;
  }

  @Override
  public long numVertices() {
    // Same count as numNodes(), widened to long.
    return numNodes;
  }

  @Override
  public long numEdges() {
    return numEdges;
  }

  /**
   * When the second entry is unmarked, the neighbors form one contiguous range, so the degree is a
   * difference once the marker bit is removed. For example, from = marked 40 and to = 45 gives
   * degree 5. Only vertices whose lists are merged are counted by walking them.
   */
  @Override
  public long outDegree(int denseVertexId) {
    long from = beginForwardFrom(denseVertexId);
    long to = beginForwardTo(denseVertexId);

    if (GmGraphWithDeltaUtils.isHighestBitNotSet(to)) {
      return GmGraphWithDeltaUtils.getValueFromMarkedPointer(to) - GmGraphWithDeltaUtils.getValueFromMarkedPointer(from);
    }

    // Both entries are marked, so the list is a merge of two ranges and is counted by walking the
    // merged neighbors.
    MutableLong count = new MutableLong(0L);
    iterateNeighbors(denseVertexId, nbr -> count.incrementAndGet());

    return count.get();
  }

  @Override
  public long inDegree(int denseVertexId) {
    // Same decoding as outDegree, applied to denseBeginRev.
    long from = beginRevFrom(denseVertexId);
    long to = beginRevTo(denseVertexId);

    if (GmGraphWithDeltaUtils.isHighestBitNotSet(to)) {
      return GmGraphWithDeltaUtils.getValueFromMarkedPointer(to) - GmGraphWithDeltaUtils.getValueFromMarkedPointer(from);
    }

    MutableLong count = new MutableLong(0L);
    iterateNeighborsRev(denseVertexId, nbr -> count.incrementAndGet());

    return count.get();
  }

  @Override
  public void iterateNeighbors(int denseVertexId, NodeConsumer c) {
    iterNbrsHelper(source.getBegin(), denseVertexId, denseBegin, source.getNodeIdx(), materializedNodeIdx, c);
  }

  /**
   * Source offsets are passed on unchanged and materialized offsets with the highest bit set, so
   * the index tells which array an edge lives in.
   */
  @Override
  public void iterateNeighbors(int denseVertexId, NodeConsumerWithIndex c) {
    iterNbrsHelper(source.getBegin(), denseVertexId, denseBegin, source.getNodeIdx(), materializedNodeIdx, c);
  }

  /**
   * The property must be a DeltaGraphDoubleProperty, or the cast fails. Its source and
   * materialized arrays are read at the same offsets as the neighbor ids.
   */
  @Override
  public void iterateWithProperty(int denseVertexId, GmDoubleProperty prop, NodeConsumerWithDouble c) {
    iterateNeighborsWithDoubleProperty(source.getBegin(), denseVertexId, denseBegin, source.getNodeIdx(), materializedNodeIdx, (DeltaGraphDoubleProperty) prop, c);
  }

  private void iterateNeighborsWithDoubleProperty(LongArray begin, int denseVertexId, LongArray denseBegin, IntArray nodeIdx, IntArray materializedNodeIdx,
      DeltaGraphDoubleProperty prop, NodeConsumerWithDouble consumer) {
    // Each vertex's pair starts at twice its id: vertex 7 reads entries 14 and 15.
    long shiftedId = denseVertexId << 1;
    long from = denseBegin.get(shiftedId);
    long to = denseBegin.get(shiftedId + 1);
    assert debugIterNbrs++ != -1L;

    if (GmGraphWithDeltaUtils.isHighestBitNotSet(from)) {
      assert debugIterNbrsSource++ != -1L;
      // Unmarked first entry: the whole list is a source range, and its values come from
      // prop.source at the same offsets.
      iterateNeighborsRangeWithProp(from, to, nodeIdx, consumer, prop.source);
    } else if (GmGraphWithDeltaUtils.isHighestBitNotSet(to)) {
      assert debugIterNbrsMaterialized++ != -1L;
      // Only the first entry carries the marker here; the second is already a plain end offset.
      iterateNeighborsRangeWithPropMaterialized(GmGraphWithDeltaUtils.getValueFromMarkedPointer(from), to, materializedNodeIdx, consumer, prop.materialized);
    } else {
      assert debugIterNbrsOnTheFly++ != -1L;
      // Merged lists are found through the merged id, because the source begin array is indexed
      // that way. Neighbor ids coming out of the merge are converted to dense ids before reaching
      // the consumer.
      int mergedId = denseToSparseMapper.keyToId(denseVertexId);
      long sourceFrom = begin.get(mergedId);
      long sourceTo = begin.get(mergedId + 1);

      GmGraphWithDeltaUtils
          .mergeSourceWithMaterialized(sourceFrom, sourceTo, GmGraphWithDeltaUtils.getValueFromMarkedPointer(from), GmGraphWithDeltaUtils.getValueFromMarkedPointer(to),
              nodeIdx, materializedNodeIdx, prop, (nbr, idx, value) -> consumer.accept(denseToSparseMapper.idToIntKey(nbr), idx, value));
    }
  }

  /**
   * Source-range walk: each stored merged id is mapped to its dense id, and the offset serves both
   * as the edge index and as the property position.
   */
  private void iterateNeighborsRangeWithProp(long from, long to, IntArray nodeIdx, NodeConsumerWithDouble consumer, DoubleArray prop) {
    for (long offset = from; offset < to; ++offset) {
      int mergedId = nodeIdx.get(offset);
      int denseId = denseToSparseMapper.idToIntKey(mergedId);
      consumer.accept(denseId, offset, prop.get(offset));
    }
  }

  /**
   * Like the source walk, but the reported index has the highest bit set so it cannot be taken for
   * a source offset. The property is still read at the plain offset.
   */
  private void iterateNeighborsRangeWithPropMaterialized(long from, long to, IntArray nodeIdx, NodeConsumerWithDouble consumer, DoubleArray prop) {
    for (long offset = from; offset < to; ++offset) {
      int mergedId = nodeIdx.get(offset);
      int denseId = denseToSparseMapper.idToIntKey(mergedId);
      consumer.accept(denseId, GmGraphWithDeltaUtils.setHighestBit(offset), prop.get(offset));
    }
  }

  @Override
  public void iterateNeighborsRev(int denseVertexId, NodeConsumer c) {
    iterNbrsHelper(source.getRBegin(), denseVertexId, denseBeginRev, source.getRNodeIdx(), materializedNodeIdxRev, c);
  }

  /**
   * Reverse positions are not forward edge indices, so each one is translated first. Marked
   * positions go through materializedEdgeRev2Idx after the marker is removed, and unmarked ones
   * through the source graph's e_rev2idx.
   */
  @Override
  public void iterateNeighborsRev(int denseVertexId, NodeConsumerWithIndex consumer) {
    iterNbrsHelper(source.getRBegin(), denseVertexId, denseBeginRev, source.getRNodeIdx(), materializedNodeIdxRev, (nbr, idx) -> {
      // map propertyId also
      if (GmGraphWithDeltaUtils.isHighestBitSet(idx)) {
        consumer.accept(nbr, materializedEdgeRev2Idx.get(GmGraphWithDeltaUtils.getValueFromMarkedPointer(idx)));
      } else {
        consumer.accept(nbr, source.e_rev2idx(idx));
      }
    });
  }

  /**
   * Decodes the entry pair in whichever begin array is passed, forward or reverse, and picks one
   * of three walks. sourceBegin is read only in the merged case.
   */
  private void iterNbrsHelper(LongArray sourceBegin, int denseVertexId, LongArray denseBegin, IntArray sourceIdx, IntArray materializedIdx, NodeConsumer consumer) {
    long shiftedId = denseVertexId << 1;
    long from = denseBegin.get(shiftedId);
    long to = denseBegin.get(shiftedId + 1);
    assert debugIterNbrs++ != -1L;

    if (GmGraphWithDeltaUtils.isHighestBitNotSet(from)) {
      assert debugIterNbrsSource++ != -1L;
      iterateNeighborsRange(from, to, sourceIdx, consumer);
    } else if (GmGraphWithDeltaUtils.isHighestBitNotSet(to)) {
      assert debugIterNbrsMaterialized++ != -1L;
      iterateNeighborsRange(GmGraphWithDeltaUtils.getValueFromMarkedPointer(from), to, materializedIdx, consumer);
    } else {
      int mergedId = denseToSparseMapper.keyToId(denseVertexId);
      assert debugIterNbrsOnTheFly++ != -1L;
      iterateNeighborsOnTheFly(sourceBegin, GmGraphWithDeltaUtils.getValueFromMarkedPointer(from), GmGraphWithDeltaUtils.getValueFromMarkedPointer(to), mergedId,
          sourceIdx, materializedIdx, consumer);
    }
  }

  /**
   * Same decoding as the plain helper. Here the materialized branch marks each offset before
   * handing it on, while source offsets pass through unchanged.
   */
  private void iterNbrsHelper(LongArray sourceBegin, int denseVertexId, LongArray denseBegin, IntArray sourceIdx, IntArray materializedIdx, NodeConsumerWithIndex consumer) {
    long shiftedId = denseVertexId << 1;
    long from = denseBegin.get(shiftedId);
    long to = denseBegin.get(shiftedId + 1);
    assert debugIterNbrs++ != -1L;

    if (GmGraphWithDeltaUtils.isHighestBitNotSet(from)) {
      assert debugIterNbrsSource++ != -1L;
      iterateNeighborsRange(from, to, sourceIdx, consumer);
    } else if (GmGraphWithDeltaUtils.isHighestBitNotSet(to)) {
      assert debugIterNbrsMaterialized++ != -1L;
      iterateNeighborsRange(GmGraphWithDeltaUtils.getValueFromMarkedPointer(from), to, materializedIdx, (mergedNbrId, idx) -> {
        // map propertyId also
        consumer.accept(mergedNbrId, GmGraphWithDeltaUtils.setHighestBit(idx));
      });
    } else {
      int mergedId = denseToSparseMapper.keyToId(denseVertexId);
      assert debugIterNbrsOnTheFly++ != -1L;
      iterateNeighborsOnTheFly(sourceBegin, GmGraphWithDeltaUtils.getValueFromMarkedPointer(from), GmGraphWithDeltaUtils.getValueFromMarkedPointer(to), mergedId,
          sourceIdx, materializedIdx, consumer);
    }
  }

  /**
   * Thin readers of a vertex's entry pair in the forward or reverse begin array; callers decode
   * the marker bit themselves.
   */
  private long beginForwardFrom(int denseVertexId) {
    return GmGraphWithDeltaUtils.beginFrom(denseVertexId, denseBegin);
  }

  private long beginForwardTo(int denseVertexId) {
    return GmGraphWithDeltaUtils.beginTo(denseVertexId, denseBegin);
  }

  private long beginRevFrom(int denseVertexId) {
    return GmGraphWithDeltaUtils.beginFrom(denseVertexId, denseBeginRev);
  }

  private long beginRevTo(int denseVertexId) {
    return GmGraphWithDeltaUtils.beginTo(denseVertexId, denseBeginRev);
  }

  /**
   * Merges the source range, from begin[mergedId] to begin[mergedId+1], with the materialized
   * range. Merged ids are mapped to dense ids, and the index from the merge is passed on
   * unchanged.
   */
  private void iterateNeighborsOnTheFly(LongArray sourceBegin, long materializedFrom, long materializedTo, int mergedId, IntArray sourceIdx, IntArray materializedIdx,
      NodeConsumerWithIndex consumer) {
    long sourceFrom = sourceBegin.get(mergedId);
    long sourceTo = sourceBegin.get(mergedId + 1);
    GmGraphWithDeltaUtils.mergeSourceWithMaterialized(sourceFrom, sourceTo, materializedFrom, materializedTo, sourceIdx, materializedIdx,
        (nbr, idx) -> consumer.accept(denseToSparseMapper.idToIntKey(nbr), idx));
  }

  private void iterateNeighborsOnTheFly(LongArray sourceBegin, long materializedFrom, long materializedTo, int mergedId, IntArray sourceIdx, IntArray materializedIdx,
      NodeConsumer consumer) {
    long sourceFrom = sourceBegin.get(mergedId);
    long sourceTo = sourceBegin.get(mergedId + 1);

    GmGraphWithDeltaUtils.mergeSourceWithMaterialized(sourceFrom, sourceTo, materializedFrom, materializedTo, sourceIdx, materializedIdx, nbrToMapper -> {
      consumer.accept(denseToSparseMapper.idToIntKey(nbrToMapper));
    });
  }

  /**
   * Offsets are reported unmarked here; callers that walk materialized arrays wrap the consumer to
   * mark them.
   */
  private void iterateNeighborsRange(long from, long to, IntArray nodeIdx, NodeConsumerWithIndex consumer) {
    for (long offset = from; offset < to; ++offset) {
      int mergedId = nodeIdx.get(offset);
      int denseId = denseToSparseMapper.idToIntKey(mergedId);
      consumer.accept(denseId, offset);
    }
  }

  private void iterateNeighborsRange(long from, long to, IntArray nodeIdx, NodeConsumer consumer) {
    for (long offset = from; offset < to; ++offset) {
      int mergedId = nodeIdx.get(offset);
      int denseId = denseToSparseMapper.idToIntKey(mergedId);
      consumer.accept(denseId);
    }
  }

  @Override
  public CommonNeighborStrategy getCommonNeighborStrategy() {
    // A new strategy is built on each call and bound to this graph.
    return new GmGraphWithDeltaCommonNeighborStrategy(this);
  }

  /**
   * Loads both vertices' forward lists into the context, which must be a
   * DeltaCommonNeighborIterator, then starts a search from fromDenseId. On the fast path each
   * vertex is one range: u's goes in the source slot and v's in the materialized slot, each with
   * its array switched to where that range lives. On the slow path, u's array is the source node
   * index and v's the materialized one, and each side fills whichever of its two slots applies.
   */
  @Override
  public void iterateCommonNeighbors(int uDenseId, int vDenseId, int fromDenseId, LocalCommonNeighborContext helper) {
    /* obtain pointers and Tos for u and v */
    DeltaCommonNeighborIterator context = (DeltaCommonNeighborIterator) helper;

    LongArray sourceBegin = source.getBegin();

    long uFrom = beginForwardFrom(uDenseId);
    long uTo = beginForwardTo(uDenseId);
    long vFrom = beginForwardFrom(vDenseId);
    long vTo = beginForwardTo(vDenseId);

    IntArray uArray = source.getNodeIdx();
    IntArray vArray = materializedNodeIdx;

    // slowpath if either vertex needs an on-the-fly merge of source and materialized neighbors
    boolean doSlowpath = (GmGraphWithDeltaUtils.isHighestBitSet(uTo) || (GmGraphWithDeltaUtils.isHighestBitSet(vTo)));

    /* UINFO */
    long uSourceBegin, uSourceEnd, uMaterializedBegin, uMaterializedEnd;
    if (GmGraphWithDeltaUtils.isHighestBitNotSet(uFrom)) { // source
      uSourceBegin = uFrom;
      uSourceEnd = uTo;

      // ensure this range gets skipped (!)
      uMaterializedBegin = 0L;
      uMaterializedEnd = 0L;
    } else if (GmGraphWithDeltaUtils.isHighestBitNotSet(uTo) && (!doSlowpath)) { //materialized (from only)
      uSourceBegin = GmGraphWithDeltaUtils.getValueFromMarkedPointer(uFrom);
      uSourceEnd = uTo;

      uMaterializedBegin = 0L;
      uMaterializedEnd = 0L;

      uArray = materializedNodeIdx;
    } else if (GmGraphWithDeltaUtils.isHighestBitNotSet(uTo) && doSlowpath) { //materialized (from only) (slowpath)
      // On the slow path u keeps the source array, so its materialized range goes in the
      // materialized slot instead.
      uSourceBegin = 0L;
      uSourceEnd = 0L;

      uMaterializedBegin = GmGraphWithDeltaUtils.getValueFromMarkedPointer(uFrom);
      uMaterializedEnd = uTo;

      //keep source here (!)
    } else {
      // Merged u: the source range is found through the merged id, and the materialized range
      // comes from both entries with their markers removed.
      int uMergedId = denseToSparseMapper.keyToId(uDenseId);
      uSourceBegin = sourceBegin.get(uMergedId);
      uSourceEnd = sourceBegin.get(uMergedId + 1);

      uMaterializedBegin = GmGraphWithDeltaUtils.getValueFromMarkedPointer(uFrom);
      uMaterializedEnd = GmGraphWithDeltaUtils.getValueFromMarkedPointer(uTo);
    }

    /* VINFO */
    long vSourceBegin, vSourceEnd, vMaterializedBegin, vMaterializedEnd;
    // Source-only v on the fast path mirrors u: its range goes in the materialized slot, and the
    // array switches to the source node index.
    if (GmGraphWithDeltaUtils.isHighestBitNotSet(vFrom) && (!doSlowpath)) { // source (from only)
      vSourceBegin = 0L;
      vSourceEnd = 0L;

      vMaterializedBegin = vFrom;
      vMaterializedEnd = vTo;

      vArray = source.getNodeIdx();
    } else if (GmGraphWithDeltaUtils.isHighestBitNotSet(vFrom) && doSlowpath) { // source (from only) (slowpath)
      // On the slow path v's array stays on the materialized node index, so its source range goes
      // in the source slot.
      vSourceBegin = vFrom;
      vSourceEnd = vTo;

      vMaterializedBegin = 0L;
      vMaterializedEnd = 0L;

      //keep materialized here (!)
    } else if (GmGraphWithDeltaUtils.isHighestBitNotSet(vTo)) { //materialized (from only)
      // Materialized-only v uses the materialized slot on both paths, since vArray already points
      // at the materialized node index.
      vSourceBegin = 0L;
      vSourceEnd = 0L;

      vMaterializedBegin = GmGraphWithDeltaUtils.getValueFromMarkedPointer(vFrom);
      vMaterializedEnd = vTo;
    } else {
      int vMergedId = denseToSparseMapper.keyToId(vDenseId);
      vSourceBegin = sourceBegin.get(vMergedId);
      vSourceEnd = sourceBegin.get(vMergedId + 1);

      vMaterializedBegin = GmGraphWithDeltaUtils.getValueFromMarkedPointer(vFrom);
      vMaterializedEnd = GmGraphWithDeltaUtils.getValueFromMarkedPointer(vTo);
    }
    context.setSourceA(uArray, uSourceBegin, uSourceEnd, uMaterializedBegin, uMaterializedEnd);
    context.setSourceB(vArray, vSourceBegin, vSourceEnd, vMaterializedBegin, vMaterializedEnd);

    // The start vertex is given in the merged id space, the same space as the neighbor ids the
    // context compares.
    int fromMergedId = denseToSparseMapper.keyToId(fromDenseId);
    if (doSlowpath) {
      context.setMinValue(fromMergedId);
      context.startSearch();
    } else {
      context.setMinValueOptimized(fromMergedId);
      context.startOptimizedSearch();
    }
  }

  @Override
  public Object vertexIdToKey(int vertexId) {
    // The dense id is turned into a merged id, and the key then comes from whichever part owns
    // that id.
    int mergedId = denseToSparseMapper.keyToId(vertexId);
    return getKeyForId(mergedId);
  }

  private Object getKeyForId(int mergedId) {
    // Merged ids below source.numNodes() belong to the source graph. The rest are added vertices,
    // shifted back to start at zero: with 100 source nodes, merged id 103 is added id 3.
    if (mergedId < source.numNodes()) {
      return source.vertexIdToKey(mergedId);
    } else {
      // small workaround for the case of vertices that only
      // appear in the added edges to work with VertexKeyMapping
      return addedIdToKey(mergedId - source.numNodes());
    }
  }

  /**
   * Without a mapping, a key that is not a Number fails with ClassCastException.
   */
  private int addedKeyToId(Object key) {
    if (addedEdgesKeyMapping == null) {
      // it must be int then.
      return ((Number) key).intValue();
    }
    return addedEdgesKeyMapping.keyToIntId(key);
  }

  private Object addedIdToKey(int id) {
    // Without a mapping, the id itself is the key, boxed as an Integer.
    if (addedEdgesKeyMapping == null) {
      return id;
    }
    return addedEdgesKeyMapping.idToKey(id);
  }

  @Override
  public int vertexKeyToId(Object key) {
    int id = source.vertexKeyToId(key);
    // A -1 from the source means the key is not a source vertex, so it is looked up as an added
    // key and shifted past the source ids. For example, added id 3 with 100 source nodes becomes
    // merged id 103, which is then mapped to its dense id.
    if (id == -1) {
      return denseToSparseMapper.idToIntKey(addedKeyToId(key) + source.numNodes());
    }
    return denseToSparseMapper.idToIntKey(id);
  }

  @Override
  public VertexKeyMapping getVertexKeyMapping() {
    // Builds a new mapping on every call, of the same type as the source's mapping, with one entry
    // per dense vertex; each entry costs one key lookup.
    VertexKeyMapping mapping = VertexKeyMapping.createVertexKeyMapping(source.getArrayFactory(), numNodes, source.getVertexKeyMapping().getType());

    for (int denseId = 0; denseId < numNodes; denseId++) {
      mapping.addMapping(vertexIdToKey(denseId), denseId);
    }
    return mapping;
  }

  @Override
  public long getSizeInBytes() {
    // Counts only the delta's own storage; the source graph is not included.
    return getSizeOfMaterializedNbrs();
  }

  public long getSizeOfMaterializedNbrs() {
    // For example, a materialized index of 1000 ints and a begin array of 200 longs give 1000*4 +
    // 200*8 = 5600 bytes before the mappers are added.
    long result = materializedNodeIdx.length() * UnsafeUtils.SIZE_OF_Int + denseBegin.length() * UnsafeUtils.SIZE_OF_Long;

    // Reverse arrays are counted only for directed graphs.
    if (!undirected) { //reverse edges
      result += materializedNodeIdxRev.length() * UnsafeUtils.SIZE_OF_Int + denseBeginRev.length() * UnsafeUtils.SIZE_OF_Long;
      result += materializedEdgeRev2Idx.length() * UnsafeUtils.SIZE_OF_Long;
    }

    result += denseToSparseMapper.getSizeInBytes();
    if (addedEdgesKeyMapping != null) {
      result += addedEdgesKeyMapping.getSizeInBytes();
    }

    return result;
  }

  public void resetDebugCounters() {
    // Zeroing the counters lets statistics() report on a single stretch of work.
    this.debugIterNbrs = 0;
    this.debugIterNbrsSource = 0;
    this.debugIterNbrsMaterialized = 0;
    this.debugIterNbrsOnTheFly = 0;
  }

  @Override
  public void close() {
    // Releases the added-key mapping and the delta's begin, neighbor and reverse-index arrays.
    AutoCloseableHelper.closeAll(new MemoryResource[] {addedEdgesKeyMapping, denseBegin, denseBeginRev, materializedNodeIdx, materializedNodeIdxRev,
        materializedEdgeRev2Idx});
  }

  /**
   * Logs at debug level. With assertions disabled all counters are zero, so each percentage is 0/0
   * = NaN, which Math.round turns into 0. Sizes are divided as integers, so 5600 bytes shows as 5
   * kb.
   */
  public void statistics() {
    LOG.debug("======================================================");
    LOG.debug("total size: {} kb", getSizeInBytes() / 1024);
    LOG.debug("size of materialized nbrs: {} kb", getSizeOfMaterializedNbrs() / 1024);
    LOG.debug("total number of nbr iterations: {}", debugIterNbrs);
    LOG.debug("total number of source nbr iterations: {} ({}%)", debugIterNbrsSource, Math.round(debugIterNbrsSource / (double) debugIterNbrs * 100));
    LOG.debug("total number of on the fly nbr iterations: {} ({}%)", debugIterNbrsOnTheFly, Math.round(debugIterNbrsOnTheFly / (double) debugIterNbrs * 100));
    LOG.debug("total number of materialized nbr iterations: {} ({}%)", debugIterNbrsMaterialized, Math.round(debugIterNbrsMaterialized / (double) debugIterNbrs * 100));
    LOG.debug("======================================================");
  }

  /**
   * test if another graph is equivalent to this graph, regardless of memory layout and id mapping.
   */
  public boolean graphEquals(Graph other) {
    if (numNodes() != other.numNodes()) {
      LOG.info("Graphs differ in numVertices() {} - {}", numNodes(), other.numNodes());
      return false;
    }
    if (numEdges() != other.numEdges()) {
      LOG.info("Graphs differ in numEdges {} - {}", numEdges(), other.numEdges());
      return false;
    }

    // node equality
    for (int vertexId = 0; vertexId < numNodes(); vertexId++) {
      // Vertices are matched by key, not by id: each dense id here is turned into its key and
      // looked up in other.
      long thisNbrs = outDegree(vertexId);
      Object thisKey = vertexIdToKey(vertexId);
      int otherVertexId = other.vertexKeyToId(thisKey);
      long otherNbrs = other.outDegree(otherVertexId);
      if (thisNbrs != otherNbrs) {
        LOG.info("Graphs differ in outDegree({})", thisKey);
        return false;
      }
      // Neighbors are compared as key sets. With equal degrees, the lists count as equal when
      // every neighbor of other's vertex is in this vertex's set.
      ObjectSet<Object> nbrs = new ObjectOpenHashSet<>();
      iterateNeighbors(vertexId, nbr -> nbrs.add(vertexIdToKey(nbr)));
      MutableBoolean result = new MutableBoolean();
      result.setTrue();
      // A lambda cannot assign a local, so a MutableBoolean carries the result out. The walk over
      // other's list runs to its end even after a miss, logging each missing neighbor.
      other.iterateNeighbors(otherVertexId, nbr -> {
        Object nbrKey = other.vertexIdToKey(nbr);
        if (!nbrs.contains(nbrKey)) {
          LOG.info("Graphs differ in vertex {} not having nbr {}", thisKey, nbrKey);
          result.setFalse();
        }
      });
      if (result.isFalse()) {
        return false;
      }

      // Reverse lists are compared only for directed graphs.
      if (!undirected) {
        // in degree (if present)
        long thisNbrsRev = inDegree(vertexId);
        long otherNbrsRev = other.inDegree(otherVertexId);
        if (thisNbrsRev != otherNbrsRev) {
          LOG.info("Graphs differ in inDegree({})", thisKey);
          return false;
        }
        // two iterations - and compare by vertex key
        nbrs.clear();
        // The same set, cleared above, collects this vertex's reverse neighbor keys.
        iterateNeighborsRev(vertexId, nbr -> nbrs.add(vertexIdToKey(nbr)));
        result.setTrue();
        other.iterateNeighborsRev(otherVertexId, nbr -> {
          Object nbrKey = other.vertexIdToKey(nbr);
          if (!nbrs.contains(nbrKey)) {
            LOG.info("Graphs differ in vertex {} not having reverse nbr {}", thisKey, nbrKey);
            result.setFalse();
          }
        });
        if (result.isFalse()) {
          return false;
        }
      }
    }

    return true;
  }

  @Override
  public boolean equals(Object o) {
    // Any Graph implementation is compared by content through graphEquals, which walks every
    // vertex and its neighbor lists.
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (!(o instanceof Graph)) {
      return false;
    }
    Graph that = (Graph) o;
    return graphEquals(that);
  }

  @Override
  public int hashCode() {
    // A constant keeps graphs that are equal by content hashing alike whatever their layout; every
    // instance falls in the same hash bucket.
    return 1337;
  }
}
