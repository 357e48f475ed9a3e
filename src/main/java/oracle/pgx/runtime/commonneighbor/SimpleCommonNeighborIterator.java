package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.common.types.Direction;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.BinarySearch;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * The SimpleCommonNeighborIterator uses simple binary-search (no index) to jump inside the
 * neighbors of two nodes to find common neighbors between nodes.
 *
 * It doesn't try to improve on the search space by using the `starts` array (see SegmentIndexStore).
 */
public final class SimpleCommonNeighborIterator {
    /**
     * common graph neighbor iteration aux data structure. The thresholds stored in it (`stopRecursion`,
     * `diffFactor` and the small threshold) are used to control search preferences.
     */
    private final CommonNeighborAux aux;

    /**
     * node-id array for the src node when finding common neighbors.
     */
    private final IntArray arrayA;

    /**
     * node-id array for the dest node when finding common neighbors.
     */
    private final IntArray arrayB;

    /**
     * node-to-first-edge-position mapping of the graph used for `src`
     */
    private final LongArray edgeArrayA;

    /**
     * node-to-first-edge-position mapping of the graph used for `dest`
     */
    private final LongArray edgeArrayB;

    /**
     * iteration mark "beginning" for neighbors(`src`) inside arrayA
     */
    private long beginA;
    /**
     * iteration mark "end" for neighbors(`src`) inside arrayA
     */
    private long endA;

    /**
     * iteration mark "beginning" for neighbors(`dest`) inside arrayB
     */
    private long beginB;
    /**
     * iteration mark "end" for neighbors(`dest`) inside arrayB
     */
    private long endB;

    /**
     * if true, `startSearch` does nothing and leaves no artifacts.
     */
    private boolean nothingToDo = false;


    /**
     * Constructor of the CommonNeighborIterator for a pair of src and dest nodes which are part of two
     * different subgraphs.
     *
     * @param edgeTable1 the edge table for the source node subgraph
     * @param edgeTable2 the edge table for the destination node subgraph
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param stopRecursionTH the neighbor-list size below which a linear search is used
     * @param smallTH the threshold that determines whether to classify the map to smaller arrays or not, used during recursion
     * @param diffFactor the ratio of array-sizes when switching an algorithm
     * @param srcDir direction for the source node subgraph
     * @param dstDir direction for the destination node subgraph
     */
    public SimpleCommonNeighborIterator(GmEdgeTable edgeTable1, GmEdgeTable edgeTable2, CommonNeighborContext context, int stopRecursionTH, int smallTH, int diffFactor, Direction srcDir, Direction dstDir) {
        // Neighbor ids and per-node edge offsets are taken for the given direction. Neighbors of
        // node n lie at positions begin(n) up to begin(n + 1).
        this.aux = new CommonNeighborAux(context, stopRecursionTH, smallTH, diffFactor);
        this.arrayA = edgeTable1.getNodeIdxForDirection(srcDir);
        this.arrayB = edgeTable2.getNodeIdxForDirection(dstDir);
        this.edgeArrayA = edgeTable1.getBeginForDirection(srcDir);
        this.edgeArrayB = edgeTable2.getBeginForDirection(dstDir);
    }

    /**
     * Constructor for the CommonNeighborIterator for a pair of src and dest nodes which are part of two
     * different subgraphs.
     *
     * @param edgeTable1 the edge table for the source node subgraph
     * @param edgeTable2 the edge table for the destination node subgraph
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param srcDir direction for the source node subgraph
     * @param dstDir direction for the destination node subgraph
     * @param runtimeConfig the runtime configuration containing default values
     */
    public SimpleCommonNeighborIterator(GmEdgeTable edgeTable1, GmEdgeTable edgeTable2, CommonNeighborContext context, Direction srcDir, Direction dstDir, RuntimeConfig runtimeConfig) {
        this(edgeTable1, edgeTable2, context, runtimeConfig.getCniStopRecursionDefault(), runtimeConfig.getCniSmallDefault(),
                runtimeConfig.getCniDiffFactorDefault(), srcDir, dstDir);
    }

    /**
     * Constructor for the CommonNeighborIterator for a pair of src and destination nodes which are part of an
     * entire graph.
     *
     * @param g input graph
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param stopRecursionTH the neighbor-list size below which a linear search is used
     * @param smallTH the threshold that determines whether to classify the map to smaller arrays or not, used during recursion
     * @param diffFactor the ratio of array-sizes when switching an algorithm
     * @param srcDir direction for the source node subgraph
     * @param dstDir direction for the destination node subgraph
     */
    public SimpleCommonNeighborIterator(GmGraph g, CommonNeighborContext context, int stopRecursionTH, int smallTH, int diffFactor, Direction srcDir, Direction dstDir) {
        this.aux = new CommonNeighborAux(context, stopRecursionTH, smallTH, diffFactor);
        this.arrayA = g.getNodeIdxForDirection(srcDir);
        this.arrayB = g.getNodeIdxForDirection(dstDir);
        this.edgeArrayA = g.getBeginForDirection(srcDir);
        this.edgeArrayB = g.getBeginForDirection(dstDir);
    }
    /**
     * Constructor for the CommonNeighborIterator for a pair of src and destination nodes which are part of an
     * entire graph.
     *
     * @param g input graph
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param srcDir direction for the source node subgraph
     * @param dstDir direction for the destination node subgraph
     * @param runtimeConfig the runtime configuration containing default values
     */
    public SimpleCommonNeighborIterator(GmGraph g, CommonNeighborContext context, Direction srcDir, Direction dstDir, RuntimeConfig runtimeConfig) {
        this(g, context, runtimeConfig.getCniStopRecursionDefault(), runtimeConfig.getCniSmallDefault(),
                runtimeConfig.getCniDiffFactorDefault(), srcDir, dstDir);
    }


    /**
     * Constructor for the CommonNeighborIterator for a pair of src and destination nodes which are part of an
     * entire graph.
     *
     * @param g input graph
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param stopRecursionTH the neighbor-list size below which a linear search is used
     * @param smallTH the threshold that determines whether to classify the map to smaller arrays or not, used during recursion
     * @param diffFactor the ratio of array-sizes when switching an algorithm
     */
    public SimpleCommonNeighborIterator(GmGraph g, CommonNeighborContext context, int stopRecursionTH, int smallTH, int diffFactor) {
        // Both sides default to outgoing neighbors.
        this(g, context, stopRecursionTH, smallTH, diffFactor, Direction.OUTGOING, Direction.OUTGOING);
    }

    /**
     * Constructor for the CommonNeighborIterator for a pair of src and destination nodes which are part of an
     * entire graph.
     *
     * @param g input graph
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param runtimeConfig the runtime configuration containing default values
     */
    public SimpleCommonNeighborIterator(GmGraph g, CommonNeighborContext context, RuntimeConfig runtimeConfig) {
        this(g, context, runtimeConfig.getCniStopRecursionDefault(), runtimeConfig.getCniSmallDefault(),
                runtimeConfig.getCniDiffFactorDefault());
    }

    /**
     * Sets the source and destination node role to be used in finding common neighbors.
     *
     * @param src the source node
     * @param dst the destination node
     */
    public void setSourceAndDestination(int src, int dst) {
        // Resets both ranges to the full neighbor lists and clears nothingToDo, which undoes an
        // earlier setMinValue. Node ids must leave room for reading n + 1 in the begin arrays.
        this.beginA = edgeArrayA.get(src);
        this.endA = edgeArrayA.get(src + 1);

        this.beginB = edgeArrayB.get(dst);
        this.endB = edgeArrayB.get(dst + 1);

        this.nothingToDo = false;
    }

    /**
     * Start the search for common neighbors; each one found is passed to the context.
     */
    public void startSearch() {
        // Set by setMinValue when a range became empty, in which case no common neighbor can
        // exist.
        if (this.nothingToDo) {
            return;
        }
        // flip starts false so side A is the source. The private overload toggles it when it swaps
        // the sides.
        boolean flip = false;
        startSearch(arrayA, beginA, endA, arrayB, beginB, endB, flip);
    }

    /**
     * Sets the minimum value any common neighbor should be in order to qualify.
     *
     * @param value the lower bound of common neighbors to be found
     */
    public void setMinValue(int value) {
        // Only the iteration marks move. If either range empties, nothingToDo stays set until
        // setSourceAndDestination is called again.
        this.beginA = BinarySearch.lowerBound(arrayA, beginA, endA, value);
        if (beginA >= endA) {
            nothingToDo = true;
            return;
        }
        this.beginB = BinarySearch.lowerBound(arrayB, beginB, endB, value);
        if (beginB >= endB) {
            beginB = endB;
            nothingToDo = true;
            return;
        }
    }

    private void startSearch(IntArray arrayA, long beginA, long endA, IntArray arrayB, long beginB, long endB, boolean flip) {
        long sizeA = endA - beginA;
        long sizeB = endB - beginB;

        // An empty range means there are no common neighbors and the context is never called.
        if (sizeA == 0 || sizeB == 0) {
            // nothing to do
        } else {
            //try to use the smaller array as outer loop
            if (sizeA < sizeB) {
                // Begins, ends and arrays are swapped together so side A becomes the longer list,
                // and flip records the exchange.
                long tmp = beginA;
                beginA = beginB;
                beginB = tmp;

                tmp = endA;
                endA = endB;
                endB = tmp;

                IntArray tmpArray = arrayA;
                arrayA = arrayB;
                arrayB = tmpArray;

                flip = !flip;
            }

            // Uses a linear merge when sizeA is below stopRecursion or less than diffFactor times
            // sizeB. For example, diffFactor 4 with sizeA 300 and sizeB 100 gives 300 < 400, so
            // the search is linear.
            if (sizeA < aux.stopRecursion || sizeA < sizeB * aux.diffFactor) {
                aux.doLinearSearch(arrayA, arrayB, beginA, endA, beginB, endB, flip);

            } else {
                aux.doRecursiveBinarySearch(arrayA, arrayB, beginA, endA, beginB, endB, flip);
            }
        }
    }
}
