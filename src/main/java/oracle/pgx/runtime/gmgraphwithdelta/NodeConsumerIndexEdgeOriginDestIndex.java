package oracle.pgx.runtime.gmgraphwithdelta;

/**
 * Receives an out-neighbor id <code>nodeIdx</code> of a vertex (for which this consumer has been passed to a merge
 * routine supplied by {@link GmGraphWithDeltaUtils}), the array position <code>idx</code> of the edge in the source or
 * added edge array (-1 if the edge was removed), the origin of the edge, and the destination index in the materialized
 * array where the edge is written.
 */
public interface NodeConsumerIndexEdgeOriginDestIndex {
    /**
     * destIdx values for one vertex are consecutive, starting at that vertex's offset in the
     * materialized array.
     */
    void accept(int nodeIdx, long idx, EdgeOrigin edgeOrigin, long destIdx);
}
