package oracle.pgx.runtime.gmgraphwithdelta;

/**
 * Receives an out-neighbor id <code>nodeIdx</code> for a vertex p (for which this consumer has been passed to a merge
 * routine supplied by {@link GmGraphWithDeltaUtils}), the index <code>idx</code> of the edge in its edge array and a
 * value <code>value</code> for the edge connecting p to <code>nodeIdx</code>.
 */
public interface NodeConsumerWithDouble {
    /**
     * For the double-property merge, idx is unmarked, and value has already been read from the
     * matching property array.
     */
    void accept(int nodeIdx, long idx, double value);
}
