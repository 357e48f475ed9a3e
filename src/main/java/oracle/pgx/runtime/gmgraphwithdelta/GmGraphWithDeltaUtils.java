package oracle.pgx.runtime.gmgraphwithdelta;

import oracle.pgx.runtime.NodeConsumer;
import oracle.pgx.runtime.NodeConsumerWithIndex;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Provides different iterative merge routines on top of the GmGraph with delta.
 */
public class GmGraphWithDeltaUtils {

    /**
     * Marks are kept in the sign bit. A marked int is negative, so compare only values with the
     * mark stripped.
     */
    private static final long HIGHEST_BIT_LONG = 1L << 63;
    private static final int HIGHEST_BIT_INT = 1 << 31;

    public static boolean isHighestBitSet(long ptr) {
        return (ptr & HIGHEST_BIT_LONG) != 0;
    }

    public static boolean isHighestBitNotSet(long ptr) {
        return (ptr & HIGHEST_BIT_LONG) == 0;
    }

    public static long setHighestBit(long ptr) {
        return ptr | HIGHEST_BIT_LONG;
    }

    /**
     * Example: setHighestBit(5L) gives 5 | 1<<63, and getValueFromMarkedPointer turns it back into
     * 5.
     */
    public static long getValueFromMarkedPointer(long ptr) {
        return ptr & (~HIGHEST_BIT_LONG);
    }

    public static boolean isHighestBitSet(int ptr) {
        return (ptr & HIGHEST_BIT_INT) != 0;
    }

    public static boolean isHighestBitNotSet(int ptr) {
        return (ptr & HIGHEST_BIT_INT) == 0;
    }

    public static int setHighestBit(int ptr) {
        return ptr | HIGHEST_BIT_INT;
    }

    public static int getValueFromMarkedPointer(int ptr) {
        return ptr & (~HIGHEST_BIT_INT);
    }

    /**
     * Index lookup on denseView using the id of a dense vertex.
     *
     * @return begin of neighbor list
     */
    public static long beginFrom(final int denseVertexId, LongArray dense) {
        // Values may carry marks from writeOffsetsToBegin. Callers must test and strip them before
        // use as array positions.
        return dense.get(denseVertexId << 1);
    }

    /**
     * Index lookup on denseView using the id of a dense vertex.
     *
     * @return end of neighbor list
     */
    public static long beginTo(final int denseVertexId, LongArray dense) {
        return dense.get((denseVertexId << 1) + 1);
    }

    /**
     * Iterate and merge the out neighbors of a vertex in the source graph with the out neighbors of the same vertex that
     * are stored in the materialized view. Source neighbors that are marked as removed in the materialized view are
     * skipped, the other materialized neighbors are added.
     *
     * @param sourceCur    first elem of CSR view in the array <code>sourceIdx</code>
     * @param sourceTo     last elem of CSR view in the array <code>sourceIdx</code> (exclusive)
     * @param materializedCur first elem of materialized view in the array <code>materializedIdx</code>
     * @param materializedTo  last elem of materialized view in the array <code>materializedIdx</code> (exclusive)
     * @param sourceIdx
     *                    The out neighbors in the source graph.
     * @param materializedIdx
     *                    The materialized out neighbors; removed neighbors are marked in the most significant bit
     * @param consumer consumes the nodes and edges that are iterated and merged; indices into the materialized view
     *                 are marked in the most significant bit
     */
    public static void mergeSourceWithMaterialized(long sourceCur, long sourceTo, long materializedCur, long materializedTo,
                                                   IntArray sourceIdx, IntArray materializedIdx,
                                                   NodeConsumerWithIndex consumer) {
        // Merge source neighbors and changes.
        while (sourceCur < sourceTo && materializedCur < materializedTo) {
            // Both ranges must be sorted ascending by unmarked id. Each marked (removed) entry
            // must match a source neighbor, otherwise it reaches the tail loop and fails its
            // assertion.
            int sourceMergedId = sourceIdx.get(sourceCur);
            // We encoded whether the edge was deleted or added in the most-significant bit
            int materializedRawBits = materializedIdx.get(materializedCur);
            int materializedMergeId = getValueFromMarkedPointer(materializedRawBits);
            // On a tie, the source entry is taken first. A marked entry with the same id cancels
            // that source neighbor. An unmarked tie emits both entries.
            if (sourceMergedId <= materializedMergeId) {
                if (isHighestBitSet(materializedRawBits) && sourceMergedId == materializedMergeId) {
                    // The marked vertex from the changes array was found in the source neighbors. The edge was
                    // deleted, so both entries are skipped.
                    ++materializedCur;
                } else {
                    // Both source and materialized arrays are sorted.
                    consumer.accept(sourceMergedId, sourceCur);
                }
                ++sourceCur;
            } else {
                // The mark on the index tells the consumer the position is in the materialized
                // array, not the source array.
                consumer.accept(materializedMergeId, setHighestBit(materializedCur));
                ++materializedCur;
            }
        }
        // Process remaining materialized neighbors
        while (materializedCur < materializedTo) {
            int materializedMergedId = materializedIdx.get(materializedCur);
            // Leftover materialized entries must be additions; a removal with no matching source
            // neighbor would be marked here.
            assert isHighestBitNotSet(materializedMergedId);
            consumer.accept(materializedMergedId, setHighestBit(materializedCur));
            ++materializedCur;
        }
        // Process remaining source neighbors
        while (sourceCur < sourceTo) {
            int sourceMergedId = sourceIdx.get(sourceCur);
            consumer.accept(sourceMergedId, sourceCur);
            ++sourceCur;
        }
    }

    /**
     * Iterate and merge the out neighbors of a vertex in the source graph with the out neighbors of the same vertex that
     * are stored in the materialized view. Source neighbors that are marked as removed in the materialized view are
     * skipped, the other materialized neighbors are added.
     *
     * @param sourceCur  first elem of CSR view in the array <code>sourceOutNeighbors</code>
     * @param sourceTo   last elem of CSR view in the array <code>sourceOutNeighbors</code> (exclusive)
     * @param materializedCur   first elem of materialized view in the array <code>materializedOutNeighbors</code>
     * @param materializedTo    last elem of materialized view in the array <code>materializedOutNeighbors</code> (exclusive)
     * @param sourceOutNeighbors The out neighbors in the source graph.
     * @param materializedOutNeighbors
     *                      The materialized out neighbors; removed neighbors are marked in the most significant bit
     * @param consumer consumes the nodes that are iterated and merged
     */
    static void mergeSourceWithMaterialized(long sourceCur, long sourceTo, long materializedCur, long materializedTo,
                                            IntArray sourceOutNeighbors, IntArray materializedOutNeighbors,
                                            NodeConsumer consumer) {
        // Merge source neighbors and changes.
        while (sourceCur < sourceTo && materializedCur < materializedTo) {
            // Same merge as the indexed version, but only neighbor ids are passed to the consumer.
            int sourceMergedId = sourceOutNeighbors.get(sourceCur);
            // We encoded whether the edge was deleted or added in the most-significant bit
            int materializedRawBits = materializedOutNeighbors.get(materializedCur);
            int materializedMergeId = getValueFromMarkedPointer(materializedRawBits);
            if (sourceMergedId <= materializedMergeId) {
                if (isHighestBitSet(materializedRawBits) && sourceMergedId == materializedMergeId) {
                    // The marked vertex from the changes array was found in the source neighbors. The edge was
                    // deleted, so both entries are skipped.
                    ++materializedCur;
                } else {
                    // Both source and materialized arrays are sorted.
                    consumer.accept(sourceMergedId);
                }
                ++sourceCur;
            } else {
                consumer.accept(materializedMergeId);
                ++materializedCur;
            }
        }
        // Process remaining materialized neighbors
        while (materializedCur < materializedTo) {
            int materializedMergedId = materializedOutNeighbors.get(materializedCur);
            assert isHighestBitNotSet(materializedMergedId);
            consumer.accept(materializedMergedId);
            ++materializedCur;
        }
        // Process remaining source neighbors
        while (sourceCur < sourceTo) {
            int sourceMergedId = sourceOutNeighbors.get(sourceCur);
            consumer.accept(sourceMergedId);
            ++sourceCur;
        }
    }

    /**
     * Iterate and merge the out neighbors of a vertex in the source graph and the materialized view with their resp.
     * edge property values. Source neighbors that are marked as removed in the materialized view are skipped.
     * <p>
     * The consumer receives the id of an out neighbor, the index of the edge in the source or materialized array and the
     * property value of that edge.
     */
    static void mergeSourceWithMaterialized(long sourceCur, long sourceTo, long materializedCur, long materializedTo,
                                            IntArray sourceOutNeighbors, IntArray materializedOutNeighbors,
                                            final DeltaGraphDoubleProperty prop, final NodeConsumerWithDouble consumer) {
        // Same merge, but positions are passed unmarked. Each value comes from prop.source or
        // prop.materialized, matching the array the position belongs to.
        while (sourceCur < sourceTo && materializedCur < materializedTo) {
            int sourceMergedId = sourceOutNeighbors.get(sourceCur);
            // We encoded whether the edge was deleted or added in the most-significant bit
            int materializedRawBits = materializedOutNeighbors.get(materializedCur);
            int materializedMergeId = getValueFromMarkedPointer(materializedRawBits);
            if (sourceMergedId <= materializedMergeId) {
                if (isHighestBitSet(materializedRawBits) && sourceMergedId == materializedMergeId) {
                    // The marked vertex from the changes array was found in the source neighbors. The edge was
                    // deleted, so both entries are skipped.
                    ++materializedCur;
                } else {
                    // Both source and materialized arrays are sorted.
                    consumer.accept(sourceMergedId, sourceCur, prop.source.get(sourceCur));
                }
                ++sourceCur;
            } else {
                consumer.accept(materializedMergeId, materializedCur, prop.materialized.get(materializedCur));
                ++materializedCur;
            }
        }
        // Process remaining materialized neighbors
        while (materializedCur < materializedTo) {
            int materializedMergedId = materializedOutNeighbors.get(materializedCur);
            assert isHighestBitNotSet(materializedMergedId);
            consumer.accept(materializedMergedId, materializedCur, prop.materialized.get(materializedCur));
            ++materializedCur;
        }
        // Process remaining source neighbors
        while (sourceCur < sourceTo) {
            int sourceMergedId = sourceOutNeighbors.get(sourceCur);
            consumer.accept(sourceMergedId, sourceCur, prop.source.get(sourceCur));
            ++sourceCur;
        }
    }

    /**
     * Iterate and merge the out neighbors of a vertex in the source graph with the added and removed out neighbors of
     * the same vertex. Every neighbor is passed to the consumer together with its origin.
     *
     * @param offsets
     *                      Offsets into the edge arrays
     * @param sourceOutNeighbors
     *                      The out neighbors in the source graph
     * @param addedOutNeighbors
     *                      The out neighbors of added edges
     * @param removedOutNeighbors
     *                      The out neighbors of removed edges
     * @param removeMultiEdges
     *                      Whether to skip added edges with already merged destination
     * @param consumer
     *                      consumes the out-neighbors of the merged graph view
     */
    public static void mergeSourceWithAddedAndRemovedNeighbors(OffsetHolder offsets, IntArray sourceOutNeighbors,
                                                               IntArray addedOutNeighbors, IntArray removedOutNeighbors,
                                                               final boolean removeMultiEdges,
                                                               NodeConsumerIndexEdgeOrigin consumer) {
        // Remember the last merged neighbor
        int lastMergedId = -1;

        // Preconditions: source, added and removed ranges are each sorted ascending, and every
        // removed neighbor appears in the source range. Removed neighbors are passed with index
        // -1.
        long sourceCur = offsets.sourceFrom;
        long addedCur = offsets.addedFrom;
        long removedCur = offsets.removedFrom;

        // Merge source neighbors and added neighbors. Both arrays are sorted, so a sorted merge over both is done.
        while (sourceCur < offsets.sourceTo && addedCur < offsets.addedTo) {
            int sourceNbr = sourceOutNeighbors.get(sourceCur);
            int addedNbr = addedOutNeighbors.get(addedCur);

            // Ties go to the source neighbor, so an added duplicate follows right after it and can
            // be dropped as a multi-edge.
            if (sourceNbr <= addedNbr) {
                // Some source neighbors are removed.
                // The removed edges array is assumed to be sorted in order to avoid complexity increase
                if (removedCur < offsets.removedTo && sourceNbr == removedOutNeighbors.get(removedCur)) {
                    // Neighbor was deleted. -1 indicates that there is no index
                    consumer.accept(sourceNbr, -1L, EdgeOrigin.REMOVED);
                    // Increment to the next deleted neighbor
                    ++removedCur;
                } else {
                    // Take the source neighbor if it was not deleted
                    consumer.accept(sourceNbr, sourceCur, EdgeOrigin.SOURCE);
                    // Removed neighbors do not update lastMergedId, so an added edge equal to a
                    // removed one is still emitted.
                    lastMergedId = sourceNbr;
                }
                ++sourceCur;
            } else {
                // Only consecutive duplicates are detected. This relies on the sorted order.
                if (removeMultiEdges && lastMergedId == addedNbr) {
                    ++addedCur;
                } else {
                    // Take the added neighbor if not yet merged above
                    consumer.accept(addedNbr, addedCur, EdgeOrigin.ADDED);
                    lastMergedId = addedNbr;
                    ++addedCur;
                }
            }
        }
        // Process the remaining added edges (there may still be some even if the source edges got traversed completely)
        while (addedCur < offsets.addedTo) {
            int addedNbr = addedOutNeighbors.get(addedCur);
            if (removeMultiEdges && lastMergedId == addedNbr) {
                ++addedCur;
            } else {
                consumer.accept(addedNbr, addedCur, EdgeOrigin.ADDED);
                lastMergedId = addedNbr;
                ++addedCur;
            }
        }
        // Process remaining source neighbors (there may still be some even if the added edges got traversed completely)
        while (sourceCur < offsets.sourceTo) {
            int sourceNbr = sourceOutNeighbors.get(sourceCur);

            // One removed entry cancels only one source copy. A duplicated source neighbor needs
            // one removed entry per copy.
            if (removedCur < offsets.removedTo && sourceNbr == removedOutNeighbors.get(removedCur)) {
                // Neighbor was deleted
                consumer.accept(sourceNbr, -1L, EdgeOrigin.REMOVED);
                ++removedCur;
            } else {
                // Take the source neighbor if it was not deleted
                consumer.accept(sourceNbr, sourceCur, EdgeOrigin.SOURCE);
            }
            ++sourceCur;
        }
        // Every removed neighbor must have matched a source neighbor
        assert removedCur == offsets.removedTo;
    }
}
