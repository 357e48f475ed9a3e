/*
 * Builds a merged view of a source graph plus added and removed vertices and edges, returned as a
 * GmGraphWithDelta paired with an optional double edge property. Subclasses supply buildGraph and
 * getOffsetHolder, which gives each dense vertex its ranges into the source, added and removed
 * neighbor arrays. Edges are built in two passes over the same sorted merge. First,
 * getNumMaterializedNbrs counts each vertex's materialized slots and turns the counts into offsets
 * in numMaterializedNbrs. Then createDenseBegin replays the merge, passes each kept edge to a
 * consumer with its write position, and records tagged begin/end pairs, so the first pass must
 * come first.
 */
package oracle.pgx.runtime.gmgraphwithdelta;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.MutableLong;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Undirect;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.EfficientMapper;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMappingImpl;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GmGraphWithDeltaBuilder implements MemoryResource {

    protected static final Logger LOG = LoggerFactory.getLogger(GmGraphWithDeltaBuilder.class);

    protected final GmGraph source;
    protected DoubleArray materializedProp;

    protected final boolean undirected;

    protected ObjectSet addedVertices;
    protected ObjectSet removedVertices;

    protected final double omega;
    protected int numSourceVertices;
    protected int numAddedVertices;
    protected int numRemovedVertices;
    protected int numTargetVertices;

    /**
     * Count of edges visible in the merged view, meaning source and added edges that are not
     * removed; set only by getNumMaterializedNbrs.
     */
    protected long numEffectiveEdges = 0;

    protected EfficientMapper denseToSparseMapper;

    protected DeltaGraphDoubleProperty property;

    /**
     * Holds numTargetVertices + 1 entries; after getNumMaterializedNbrs, entry denseId is the
     * first materialized slot of that vertex and entry denseId + 1 is one past its last.
     */
    protected long[] numMaterializedNbrs;

    protected final DataStructureFactory dataStructureFactory;

    protected VertexKeyMapping addedVertexKeyMapping;
    protected VertexKeyMapping sourceVertexKeyMapping;

    protected enum EdgeIterationType {
        // The neighbors of the vertex are iterated on the fly and not materialized.
        ON_THE_FLY,
        // The neighbors of the vertex are in the source graph and unchanged.
        ONLY_SOURCE,
        // The neighbors of the vertex are materialized.
        MATERIALIZED
    }

    /**
     * @param source may not be <code>null</code>
     */
    public GmGraphWithDeltaBuilder(GmGraph source, boolean undirected, double omega,
                                   DataStructureFactory dataStructureFactory) {
        ErrorMessages.requireNonNull(source, "this");
        // An undirected view of a directed source is built from an undirected copy, so each vertex
        // lists neighbors in both directions. The copy keeps the edge keys; the caller's graph is
        // left as it is.
        if (undirected && source.isDirected()) {
            final MutationResult sourceUndirectResult = Undirect.undirect(source.getArrayFactory(), source, false, false, false);
            this.source = sourceUndirectResult.getGraph();
            sourceUndirectResult.close();
        } else {
            this.source = source;
        }
        // Taken from the possibly undirected copy; merged ids below this count are source
        // vertices, and ids at or above it are added vertices shifted by it (see
        // getKeyForMergedId).
        numSourceVertices = this.source.numNodes();
        this.omega = omega;
        this.undirected = undirected;
        addedVertices = new ObjectOpenHashSet();
        removedVertices = new ObjectOpenHashSet();
        sourceVertexKeyMapping = this.source.getVertexKeyMapping();
        this.dataStructureFactory = dataStructureFactory;
    }

    /**
     * buildGraph runs before property is read, so a property assigned during buildGraph is
     * included; a null property yields no edge properties.
     */
    public GmGraphWithDeltaWithProperties build() {
        final GmGraphWithDelta delta = buildGraph();
        return new GmGraphWithDeltaWithProperties(delta, property);
    }

    protected abstract GmGraphWithDelta buildGraph();

    protected abstract OffsetHolder getOffsetHolder(int denseId);

    /**
     * Requires getNumMaterializedNbrs to have run. Each vertex writes only its own slots
     * [numMaterializedNbrs[d], numMaterializedNbrs[d + 1]) and its own pair in denseBegin, so the
     * parallel segments never share output. denseBegin may be null when only the consumer is
     * wanted.
     */
    protected void createDenseBegin(final LongArray denseBegin, final IntArray sourceNodeIdx, final IntArray addedNodeIdx,
                                    final IntArray removedNodeIdx, NodeConsumerIndexEdgeOriginDestIndex consumer) {

        Parallel.foreach(new ThreadPool.ForEachInt(numTargetVertices) {
            @Override
            public void doSegment(int rangeFrom, int rangeTo) throws InterruptedException {
                for (int denseId = rangeFrom; denseId < rangeTo; ++denseId) {
                    OffsetHolder offsets = getOffsetHolder(denseId);
                    EdgeIterationType edgeIterationType;
                    final long from;
                    final long to;
                    // An unchanged vertex points straight into the source range and takes no
                    // materialized slots.
                    if (offsets.hasNoChanges()) {
                        edgeIterationType = EdgeIterationType.ONLY_SOURCE;
                        from = offsets.sourceFrom;
                        to = offsets.sourceTo;
                    } else {
                        if (offsets.shouldMaterialize()) {
                            edgeIterationType = EdgeIterationType.MATERIALIZED;
                        } else {
                            edgeIterationType = EdgeIterationType.ON_THE_FLY;
                        }
                        from = numMaterializedNbrs[denseId];
                        to = materializeNeighbors(offsets, sourceNodeIdx, addedNodeIdx, removedNodeIdx, from,
                                edgeIterationType, consumer);
                        // Pass two must emit exactly as many edges as pass one counted, so the
                        // filter in materializeNeighbors has to mirror the counting iterator in
                        // getNeighborIteratorForMaterialization.
                        assert to == numMaterializedNbrs[denseId + 1];
                    }

                    if (denseBegin != null) {
                        writeOffsetsToBegin(denseBegin, denseId, edgeIterationType, from, to);
                    }
                }
            }
        });
    }

    /**
     * Example: MATERIALIZED with from 5 and to 8 stores begin as 5 with the top bit set and end as
     * plain 8. ON_THE_FLY tags both values, and ONLY_SOURCE stores plain source offsets, so
     * readers can tell the three kinds apart from the two top bits.
     */
    private void writeOffsetsToBegin(LongArray denseBegin, int denseId, EdgeIterationType edgeIterationType, long from,
                                     long to) {
        // The element at position 2*denseId contains the begin of denseId, and the element at 2*denseId+1 contains
        // the end of denseId.
        // The most significant bit of the begin of denseId is set if the materialized array is used.
        if (edgeIterationType == EdgeIterationType.MATERIALIZED || edgeIterationType == EdgeIterationType.ON_THE_FLY) {
            from = GmGraphWithDeltaUtils.setHighestBit(from);
        }
        // The most significant bit of the end of denseId is set only if the neighbors are iterated on the fly.
        if (edgeIterationType == EdgeIterationType.ON_THE_FLY) {
            to = GmGraphWithDeltaUtils.setHighestBit(to);
        }
        denseBegin.set(denseId << 1, from);
        denseBegin.set((denseId << 1) + 1, to);
    }

    /**
     * The counter starts at the vertex's first slot and advances once per emitted edge, so the
     * returned value is one past the last slot written. MATERIALIZED keeps source and added edges,
     * forming the full list. ON_THE_FLY keeps only added and removed edges, the changes.
     */
    private long materializeNeighbors(OffsetHolder offsets, IntArray sourceIdx, IntArray addedIdx,
                                      IntArray removedIdx, long from,
                                      EdgeIterationType edgeIterationType,
                                      NodeConsumerIndexEdgeOriginDestIndex consumer) {
        final MutableLong k = new MutableLong(from);
        // For undirected views, an added neighbor equal to the previously merged neighbor is
        // dropped by the merge.
        final boolean removeMultiEdges = this.undirected;
        GmGraphWithDeltaUtils.mergeSourceWithAddedAndRemovedNeighbors(offsets, sourceIdx, addedIdx, removedIdx,
                removeMultiEdges, (nbr, idx, edgeOrigin) -> {
                    // Materialized lists skip removed edges, on-the-fly lists skip unchanged source edges
                    if ((edgeOrigin != EdgeOrigin.REMOVED || edgeIterationType != EdgeIterationType.MATERIALIZED)
                            && (edgeOrigin != EdgeOrigin.SOURCE || edgeIterationType != EdgeIterationType.ON_THE_FLY)) {
                        consumer.accept(nbr, idx, edgeOrigin, k.get());
                        k.getAndIncrement();
                    }
                });
        return k.get();
    }

    /**
     * Rewrites each edge endpoint of delta through mapping, and then re-sorts because renumbered
     * ids lose their per-vertex order. The reverse array is rewritten only for directed views.
     */
    protected void updateEdgeListWithMapping(GmGraph delta, final IntVertexKeyMapping mapping) {
        final IntArray out = delta.getNodeIdx();
        for (long i = 0; i < delta.numEdges(); i++) {
            int mergedId = mapping.idToIntKey(out.get(i));
            out.set(i, mergedId);
        }
        if (!undirected) {
            final IntArray in = delta.getRNodeIdx();
            for (long i = 0; i < delta.numEdges(); i++) {
                int mergedId = mapping.idToIntKey(in.get(i));
                in.set(i, mergedId);
            }
        }
        // The flag is cleared before doSemiSort because the renumbered ids are no longer known to
        // be sorted.
        delta.overrideSemiSorted(false);
        delta.doSemiSort();
    }

    /**
     * Keys found in source keep their source id as the merged id, and unknown keys get id +
     * numSourceVertices. Example: with 100 source vertices, delta vertex 3 with a new key maps
     * merged id 103 to 3. A key absent from source is detected by vertexKeyToId returning -1.
     */
    protected IntVertexKeyMapping createDeltaId2IdMapping(final GmGraph source, final GmGraph delta) {
        final IntVertexKeyMapping result = new IntVertexKeyMappingImpl(dataStructureFactory, delta.numNodes());

        for (int id = 0; id < delta.numNodes(); ++id) {
            final Object key = delta.vertexIdToKey(id);
            final int sourceId = source.vertexKeyToId(key);
            if (sourceId == -1) {
                result.addMapping(id + numSourceVertices, id);
            } else {
                result.addMapping(sourceId, id);
            }
        }
        return result;
    }

    /**
     * First pass. It counts materialized slots per vertex into numMaterializedNbrs, sums the
     * effective edges into numEffectiveEdges, and returns the total number of materialized slots.
     */
    protected long getNumMaterializedNbrs(final IntArray sourceNodeIdx, final IntArray addedNodeIdx,
                                          final IntArray removedNodeIdx) {
        final AtomicLong numEffectiveEdgesGlobal = new AtomicLong();
        numMaterializedNbrs = new long[numTargetVertices + 1];
        final boolean removeMultiEdges = undirected;
        Parallel.foreach(new ThreadPool.ForEachInt(numTargetVertices) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                // Per-segment counters mean the shared AtomicLong is touched once per segment
                // rather than once per edge.
                MutableLong numMaterializedNbrsForVertex = new MutableLong();
                MutableLong numEffectiveEdgesLocal = new MutableLong();

                for (int denseId = from; denseId < to; ++denseId) {
                    numMaterializedNbrsForVertex.set(0);
                    OffsetHolder offsets = getOffsetHolder(denseId);
                    NodeConsumerIndexEdgeOrigin iterator = getNeighborIteratorForMaterialization(numMaterializedNbrsForVertex,
                            numEffectiveEdgesLocal, offsets);
                    GmGraphWithDeltaUtils.mergeSourceWithAddedAndRemovedNeighbors(offsets, sourceNodeIdx, addedNodeIdx,
                            removedNodeIdx, removeMultiEdges, iterator);
                    numMaterializedNbrs[denseId] = numMaterializedNbrsForVertex.get();
                }

                numEffectiveEdgesGlobal.addAndGet(numEffectiveEdgesLocal.get());
            }
        });
        numEffectiveEdges = numEffectiveEdgesGlobal.get();
        // The last entry is still zero from allocation, so after the prefix sum it holds the
        // total.
        return finalizeMaterializedBeginArray();
    }

    /**
     * In-place exclusive prefix sum. Example: counts [2, 0, 3] with the trailing 0 become [0, 2,
     * 2, 5], and 5 is returned.
     */
    private long finalizeMaterializedBeginArray() {
        long sum = 0;
        for (int denseId = 0; denseId <= numTargetVertices; ++denseId) {
            long oldSum = sum;
            sum += numMaterializedNbrs[denseId];
            // We store the sum of the counts of all vertices before denseId
            numMaterializedNbrs[denseId] = oldSum;
        }
        return sum;
    }

    /**
     * For a vertex that materializes, every non-removed edge is both effective and stored.
     * Otherwise, source edges are effective but not stored, added edges are both, and removed
     * edges take a stored slot without being effective.
     */
    private NodeConsumerIndexEdgeOrigin getNeighborIteratorForMaterialization(MutableLong numMaterializedNbrsForVertex,
                                                                              MutableLong numEffectiveEdgesLocal,
                                                                              OffsetHolder offsets) {
        NodeConsumerIndexEdgeOrigin iterator;
        if (offsets.shouldMaterialize()) {
            // Count all edges except removed ones
            iterator = (nodeIdx, idx, edgeSource) -> {
                if (edgeSource != EdgeOrigin.REMOVED) {
                    numMaterializedNbrsForVertex.incrementAndGet();
                    numEffectiveEdgesLocal.incrementAndGet();
                }
            };
        } else {
            // Source and added edges are effective, only added and removed edges are materialized
            iterator = (nodeIdx, idx, edgeSource) -> {
                switch (edgeSource) {
                    case SOURCE:
                        numEffectiveEdgesLocal.incrementAndGet();
                        break;
                    case ADDED:
                        numEffectiveEdgesLocal.incrementAndGet();
                        numMaterializedNbrsForVertex.incrementAndGet();
                        break;
                    case REMOVED:
                        numMaterializedNbrsForVertex.incrementAndGet();
                        break;
                    default:
                        break;
                }
            };
        }
        return iterator;
    }

    /**
     * Compacts merged ids into 0..numTargetVertices-1 by filling holes from the back. The front
     * index visits every target id, and any id that is removed or belongs to an added vertex is
     * mapped to the highest remaining live id. Example: 4 source vertices, mergedIdRange 6, id 1
     * removed, ids 4 and 5 added, 5 targets: front 1 maps to 5 and front 4 maps to 4. Without
     * removals and with optimize set, no pairs are recorded.
     */
    protected EfficientMapper createMergedMapping(ObjectSet addedVertexKeys, ObjectSet removedVertexKeys,
                                                  int mergedIdRange, boolean optimize) {

        int nextVertexIdFromFront = 0;
        int nextVertexIdFromBack = mergedIdRange;
        if (numRemovedVertices == 0 && optimize) {
            return new EfficientMapper(numTargetVertices, 0);
        }
        final EfficientMapper result = new EfficientMapper(0, numRemovedVertices + numAddedVertices);

        while (nextVertexIdFromFront < numTargetVertices) {
            if (removedVertexKeys.contains(getKeyForMergedId(nextVertexIdFromFront))
                    || nextVertexIdFromFront >= numSourceVertices) {
                do {
                    --nextVertexIdFromBack;
                    // Skip vertices which were removed or have not been added yet
                } while (removedVertexKeys.contains(getKeyForMergedId(nextVertexIdFromBack)) ||
                        (nextVertexIdFromBack >= numSourceVertices
                                && !addedVertexKeys.contains(getKeyForMergedId(nextVertexIdFromBack))));
                assert nextVertexIdFromBack >= nextVertexIdFromFront;
                assert nextVertexIdFromBack > 0;
                result.addMapping(nextVertexIdFromFront, nextVertexIdFromBack);
            }
            ++nextVertexIdFromFront;
        }
        return result;
    }

    /**
     * Requires addedVertexKeyMapping to be set before use. Example: with 100 source vertices,
     * merged id 103 is added index 3.
     */
    private Object getKeyForMergedId(int mergedId) {
        if (mergedId >= numSourceVertices) {
            return addedVertexKeyMapping.idToKey(mergedId - numSourceVertices);
        } else {
            return sourceVertexKeyMapping.idToKey(mergedId);
        }
    }

    /**
     * Stays null unless a subclass assigns it.
     */
    public DeltaGraphDoubleProperty getProperty() {
        return property;
    }

    public abstract long getSizeInBytes();
}
