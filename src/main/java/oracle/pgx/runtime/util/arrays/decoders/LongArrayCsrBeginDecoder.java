package oracle.pgx.runtime.util.arrays.decoders;

import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Simple decoder class for LongArray begin nodes arrays that reads the actual values.
 */
public final class LongArrayCsrBeginDecoder implements CsrBeginDecoder {
    private final LongArray array;
    /**
     * These fields are per-vertex state overwritten by every setVertex call, so one instance
     * cannot serve two vertices at once.
     */
    private long edgeIdxBegin;
    private long edgeIdxEnd;

    /**
     * Create a new decoder for LongArray begin nodes arrays that reads the actual values.
     * @param array the array that needs to be decoded
     */
    public LongArrayCsrBeginDecoder(final LongArray array) {
        this.array = array;
    }

    @Override
    public void setVertex(final int vertexIdx) {
        // Both bounds are read here, so the getters are already valid after setVertex and
        // decodeEdgeRange has nothing left to do.
        edgeIdxBegin = array.get(vertexIdx);
        edgeIdxEnd = array.get(vertexIdx + 1);
    }

    @Override
    public boolean hasEdges() {
        // Equal neighbouring offsets mean an empty range, e.g. begin 7 and end 7.
        return edgeIdxEnd != edgeIdxBegin;
    }

    @Override
    public void decodeEdgeRange() {
        // nothing to do
    }

    @Override
    public long getEdgeIdxBegin() {
        return edgeIdxBegin;
    }

    @Override
    public long getEdgeIdxEnd() {
        return edgeIdxEnd;
    }
}
