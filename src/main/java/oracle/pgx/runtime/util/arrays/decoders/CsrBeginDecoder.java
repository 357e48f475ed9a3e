package oracle.pgx.runtime.util.arrays.decoders;

import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.RleEncodedLongArray;

/**
 * This class provides methods for reading the csr begin array.
 */
public interface CsrBeginDecoder {
    /**
     * Returns a decoder for the provided begin array.
     *
     * @param beginArray the begin array that needs to be decoded
     * @return  a new decoder
     */
    static CsrBeginDecoder getDecoder(final LongArray beginArray) {
        // Dispatch is on the runtime type only. Every LongArray that is not RLE-encoded is read
        // entry by entry as a plain begin array.
        if (beginArray instanceof RleEncodedLongArray) {
            // The RLE decoder fills the edge range only in decodeEdgeRange, so callers must call
            // setVertex, then decodeEdgeRange, before reading the getters.
            return new RleEncodedLongArrayCsrBeginDecoder((RleEncodedLongArray) beginArray);
        } else {
            // Vertex i reads entries i and i + 1, so the begin array needs one more entry than
            // there are vertices.
            return new LongArrayCsrBeginDecoder(beginArray);
        }
    }

    /**
     * prepare decoder to read edge ranges for the given vertex id.
     *
     * @param vertexIdx    index of vertex starting at 0
     */
    void setVertex(int vertexIdx);

    /**
     * Returns true if and only if the current vertex has outgoing edges, false otherwise.
     *
     * @return true if the current vertex has outgoing edges
     */
    boolean hasEdges();

    /**
     * Performs the work needed to read the edge range. Must be preceded by a call to {@link #setVertex(int)}
     */
    void decodeEdgeRange();

    /**
     * Returns the start position of the edge range this vertex points to.
     *
     * @return the start position of the edge range this vertex points to
     */
    long getEdgeIdxBegin();

    /**
     * Returns the end position of the edge range this vertex points to.
     *
     * @return the end position of the edge range this vertex points to
     */
    long getEdgeIdxEnd();
}
