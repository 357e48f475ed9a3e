package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.common.types.Direction;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.BinarySearch;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * This class stores a search-space reduction map of edge positions per node:
 * `segment -> edge-position`.
 * The map is built to minimize the search-space for finding overlapping nodes between the neighbor
 * lists of two nodes, i.e. finding common neighbors.
 * This map can be used to both reduce the search-space for a binary-search to find overlapping nodes
 * as well as provide a useful array of starting points given a max range-size.
 * One can use a pair of A(map) and B(map) to define the search-space for two arrays to find
 * overlapping nodes.
 */
public final class SegmentIndexStore implements GlobalCommonNeighborContext {

    private static final int OUTGOING_DIR = Direction.OUTGOING.getValue();
    private static final int INCOMING_DIR = Direction.INCOMING.getValue();

    /**
     * 3-dimensional field for forward/reverse graph, "src-node" and segment -> edge-position
     * This state is used to reduce the search-space (and stepping through) for finding common neighbors
     * of two nodes.
     *
     * Hence this general-structure is built to support mapping a "node -> segment-state"
     * for forward/reverse (out/in) neighbors: [2][numNodes(g)][indexSize + 1]
     * Nodes with at most `k` neighbors in a direction have no segment-state (null).
     */
    final long[][][] starts;

    /**
     * number of segments per node
     */
    final int indexSize;
    /**
     * a segment-state is only built for neighbor lists larger than this
     */
    final int k;
    /**
     * range of node ids covered by one segment
     */
    final int maxSegRange;

    public SegmentIndexStore(GmGraph g, int k, int maxSegRange) {
        this.k = k;
        // Number of segments, rounded up so that every node id falls in one. For example, 250
        // nodes with maxSegRange 100 give 3 segments.
        this.indexSize = g.numNodes() / maxSegRange + (g.numNodes() % maxSegRange > 0 ? 1 : 0);
        this.maxSegRange = maxSegRange;
        // The first dimension is indexed by Direction.getValue(), so the outgoing and incoming
        // values must be 0 or 1.
        starts = new long[2][g.numNodes()][];

        for (int n = 0; n < g.numNodes(); n++) {
            long begin = g.begin(n);
            long end = g.begin(n + 1);
            long size = end - begin;

            // Only lists longer than k get a map. A null entry tells IndexedCommonNeighborIterator
            // to search without one.
            if (size > k) {
                starts[OUTGOING_DIR][n] = new long[indexSize + 1];
                init(g.getNodeIdx(), n, begin, end, OUTGOING_DIR);
            } else {
                starts[OUTGOING_DIR][n] = null;
            }

            // Incoming maps exist only when the graph keeps reverse edges.
            if (g.isReverseEdge()) {
                long nRBegin = g.rBegin(n);
                long nREnd = g.rBegin(n + 1);
                long nRSize = nREnd - nRBegin;
                if (nRSize > k) {
                    starts[INCOMING_DIR][n] = new long[indexSize + 1];
                    init(g.getRNodeIdx(), n, nRBegin, nREnd, INCOMING_DIR);
                } else {
                    starts[INCOMING_DIR][n] = null;
                }
            } else {
                starts[INCOMING_DIR][n] = null;
            }
        }
    }

    /**
     * This function builds the segment-map for node `n`, whose neighbors lie at the edge positions
     * `begin - end`. The range of neighbor values is split in `indexSize` segments of `maxSegRange`
     * values each.
     * <p>
     * Entry `i` holds the first edge position whose neighbor value is greater than `i * maxSegRange`
     * (entry 0 is `begin`), so the neighbors in segment `i` lie between entries `i` and `i + 1`.
     * An empty segment has equal neighboring entries. The last entry holds the end of the scanned range.
     */
    void init(IntArray array, int n, long begin, long end, int direction) {
        long[] x = starts[direction][n];
        // val is the inclusive upper value of the current segment.
        int val = maxSegRange;

        long current = begin;
        for (int i = 0; i < indexSize; i++) {
            x[i] = current;
            // Each search starts at the previous entry, so entries never decrease.
            current = BinarySearch.upperBound(array, current, end, val);
            if (current < end) {
                // the binary search may return a position inside a block of equal values, so go backwards to find the first element with that value
                while (current > begin && array.get(current) == array.get(current - 1)) {
                    current--;
                }
            }
            val += maxSegRange;
        }
        // The closing entry lets the last segment be read, like every other, as entries i and i +
        // 1.
        x[indexSize] = current;
    }
}
