package oracle.pgx.runtime.gmgraphwithdelta;

/**
 * Receives an out-neighbor id <code>nodeIdx</code> of a vertex (for which this consumer has been passed to a merge
 * routine supplied by {@link GmGraphWithDeltaUtils}), the array position <code>idx</code> of the edge in the source or
 * added edge array (-1 if the edge was removed), and the origin of the edge.
 */
public interface NodeConsumerIndexEdgeOrigin {
    /**
     * With the materialization merge, added and removed neighbors arrive in ascending id order,
     * interleaved with source neighbors.
     */
    void accept(int nodeIdx, long idx, EdgeOrigin edgeOrigin);
}
