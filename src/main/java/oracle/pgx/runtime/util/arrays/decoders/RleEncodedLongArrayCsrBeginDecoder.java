package oracle.pgx.runtime.util.arrays.decoders;

import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.RleEncodedLongArray;

/**
 * Decoder for RleEncodedLongArray begin arrays. It uses these helper arrays:
 *   ChunkValueBases :: LongArray
 *     stores for each chunk of 64 entries the base offset into array values
 *   NextValueBitmasks :: LongArray
 *     stores a bitmask for each chunk; a set bit at position i means that a new value starts at that entry
 *   values :: LongArray
 *     stores the encoded values
 *
 * To read the edge range of the vertex with index idx, let gid = idx + 1, chunk = gid / 64 and
 * offset = gid % 64:
 *   1. Load the bitmask bm of the chunk from NextValueBitmasks.
 *   2. If the bit at position offset of bm is not set, the vertex has no edges.
 *   3. Otherwise compute the index e into array values:
 *        e = ChunkValueBases[chunk] + Long.bitCount(bm & mask)
 *      where mask has the lowest offset + 1 bits set.
 *      The edge range is values[e - 1] .. values[e].
 */
public final class RleEncodedLongArrayCsrBeginDecoder implements CsrBeginDecoder {
    private final LongArray chunkValueBases;
    private final LongArray nextValueBitmasks;
    private final LongArray values;

    private long chunkIdx;
    private long chunkOffset;
    private long bitMask;
    private long edgeIdxBegin;
    private long edgeIdxEnd;

    /**
     * Creates a new decoder for the RleEncodedLongArray.
     *
     * @param array the array that needs to be decoded
     */
    public RleEncodedLongArrayCsrBeginDecoder(final RleEncodedLongArray array) {
        chunkValueBases = array.getChunkValueBasesArray();
        nextValueBitmasks = array.getNextValueBitMasks();
        values = array.getValuesArray();
    }

    @Override
    public void setVertex(final int vertexIdx) {
        // Entry vertexIdx + 1 marks where this vertex's range ends. For example, vertexIdx 130
        // gives gid 131, chunk 2 and offset 3.
        chunkIdx = (vertexIdx + 1) / Long.SIZE;
        chunkOffset = (vertexIdx + 1) % Long.SIZE;
        bitMask = nextValueBitmasks.get(chunkIdx);
    }

    @Override
    public boolean hasEdges() {
        // Shift binds tighter than &, so only bit chunkOffset (0..63) is tested. A set bit means a
        // new value starts at this entry, i.e. the range is not empty.
        return (bitMask & 1L << chunkOffset) != 0L;
    }

    @Override
    public void decodeEdgeRange() {
        // The result is only meaningful after hasEdges() returned true for the current vertex.
        final long valueArrayIndex = getValueArrayIndex();
        edgeIdxBegin = values.get(valueArrayIndex - 1);
        edgeIdxEnd = values.get(valueArrayIndex);
    }

    private long getValueArrayIndex() {
        final long chunkValueBase = chunkValueBases.get(chunkIdx);
        // Keeps bits 0..chunkOffset inclusive. Offset 3 shifts by 60 and leaves 0xF, so the
        // vertex's own set bit is counted and e - 1 names the preceding value.
        final long mask = ~0L >>> (Long.SIZE - 1 - chunkOffset);
        final long chunkValueOffset = Long.bitCount(bitMask & mask);

        return chunkValueBase + chunkValueOffset;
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
