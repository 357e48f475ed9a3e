package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.common.types.Direction;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.BinarySearch;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * The IndexedCommonNeighborIterator uses the segmented-indices from the `SegmentIndexStore` to improve
 * the search space for finding common neighbors.
 */
public final class IndexedCommonNeighborIterator implements LocalCommonNeighborContext {
    /**
     * common graph neighbor iteration aux data structure. The thresholds stored in it (`stopRecursion`,
     * `diffFactor` and the small threshold) are used to control search preferences.
     */
    private final CommonNeighborAux aux;

    /**
     * pre-built segment-state to use for finding common neighbors.
     */
    private final SegmentIndexStore storeA;

    /**
     * pre-built segment-state to use for finding common neighbors.
     */
    private final SegmentIndexStore storeB;

    /**
     * node-id array for the src node when finding common neighbors.
     */
    private final IntArray arrayA;

    /**
     * node-id array for the dest node when finding common neighbors.
     */
    private final IntArray arrayB;

    /**
     * cached value of the source direction
     */
    private final int directionA;

    /**
     * cached value of the destination direction
     */
    private final int directionB;

    /**
     * node-to-first-edge-position mapping of the graph used for `src`
     */
    private final LongArray edgeArrayA;

    /**
     * node-to-first-edge-position mapping of the graph used for `dest`
     */
    private final LongArray edgeArrayB;

    /**
     * node id for the source node
     */
    private int src;
    /**
     * node id for the destination node
     */
    private int dest;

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
     * Constructor for the CommonNeighborIterator for a pair of src and dest nodes which are part of two
     * different subgraphs.
     *
     * @param edgeTable1 the edge table for the source node subgraph
     * @param edgeTable2 the edge table for the destination node subgraph
     * @param storeA pre-built segment-state to use for finding common neighbors.
     * @param storeB pre-built segment-state to use for finding common neighbors.
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param stopRecursionTH the neighbor-list size below which a linear search is used
     * @param smallTH the threshold that determines whether to classify the map to smaller arrays or not,
     * used during recursion
     * @param diffFactor the ratio of array-sizes when switching an algorithm
     * @param srcDir direction for the source node subgraph
     * @param dstDir direction for the destination node subgraph
     */
    public IndexedCommonNeighborIterator(
            GmEdgeTable edgeTable1,
            GmEdgeTable edgeTable2,
            SegmentIndexStore storeA,
            SegmentIndexStore storeB,
            CommonNeighborContext context,
            int stopRecursionTH,
            int smallTH,
            int diffFactor,
            Direction srcDir,
            Direction dstDir
    ) {
        this.aux = new CommonNeighborAux(context, stopRecursionTH, smallTH, diffFactor);
        // Direction values index the first dimension of SegmentIndexStore.starts, so they are
        // cached as ints once instead of being converted on every search.
        this.directionA = srcDir.getValue();
        this.directionB = dstDir.getValue();

        this.storeA = storeA;
        this.storeB = storeB;

        // Neighbor ids and per-node edge offsets are taken for the given direction. Neighbors of
        // node n occupy positions begin(n) up to begin(n + 1) in these arrays.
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
     * @param storeA pre-built segment-state to use for finding common neighbors.
     * @param storeB pre-built segment-state to use for finding common neighbors.
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param srcDir direction for the source node subgraph
     * @param dstDir direction for the destination node subgraph
     * @param runtimeConfig the runtime configuration containing default values
     */
    public IndexedCommonNeighborIterator(
            GmEdgeTable edgeTable1,
            GmEdgeTable edgeTable2,
            SegmentIndexStore storeA,
            SegmentIndexStore storeB,
            CommonNeighborContext context,
            Direction srcDir,
            Direction dstDir,
            RuntimeConfig runtimeConfig
    ) {
        this(
                edgeTable1,
                edgeTable2,
                storeA,
                storeB,
                context,
                runtimeConfig.getCniStopRecursionDefault(),
                runtimeConfig.getCniSmallDefault(),
                runtimeConfig.getCniDiffFactorDefault(),
                srcDir,
                dstDir
        );
    }

    /**
     * Constructor for the CommonNeighborIterator for a pair of src and destination nodes which are part of an
     * entire graph.
     *
     * @param g input graph
     * @param store pre-built segment-state to use for finding common neighbors.
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param stopRecursionTH the neighbor-list size below which a linear search is used
     * @param smallTH the threshold that determines whether to classify the map to smaller arrays or not,
     * used during recursion
     * @param diffFactor the ratio of array-sizes when switching an algorithm
     * @param srcDir direction for the source node subgraph
     * @param dstDir direction for the destination node subgraph
     */
    public IndexedCommonNeighborIterator(
            GmGraph g,
            SegmentIndexStore store,
            CommonNeighborContext context,
            int stopRecursionTH,
            int smallTH,
            int diffFactor,
            Direction srcDir,
            Direction dstDir
    ) {
        this.aux = new CommonNeighborAux(context, stopRecursionTH, smallTH, diffFactor);
        this.directionA = srcDir.getValue();
        this.directionB = dstDir.getValue();

        // One store serves both sides. Its per-direction maps are told apart only by directionA
        // and directionB.
        this.storeA = store;
        this.storeB = store;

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
     * @param store pre-built segment-state to use for finding common neighbors.
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param srcDir direction for the source node subgraph
     * @param dstDir direction for the destination node subgraph
     * @param runtimeConfig the runtime configuration containing default values
     */
    public IndexedCommonNeighborIterator(
            GmGraph g,
            SegmentIndexStore store,
            CommonNeighborContext context,
            Direction srcDir,
            Direction dstDir,
            RuntimeConfig runtimeConfig
    ) {
        this(
                g,
                store,
                context,
                runtimeConfig.getCniStopRecursionDefault(),
                runtimeConfig.getCniSmallDefault(),
                runtimeConfig.getCniDiffFactorDefault(),
                srcDir,
                dstDir
        );
    }

    /**
     * Constructor for the CommonNeighborIterator for a pair of src and destination nodes which are part of an
     * entire graph.
     *
     * @param g input graph
     * @param store pre-built segment-state to use for finding common neighbors.
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param stopRecursionTH the neighbor-list size below which a linear search is used
     * @param smallTH the threshold that determines whether to classify the map to smaller arrays or not,
     * used during recursion
     * @param diffFactor the ratio of array-sizes when switching an algorithm
     */
    public IndexedCommonNeighborIterator(
            GmGraph g,
            SegmentIndexStore store,
            CommonNeighborContext context,
            int stopRecursionTH,
            int smallTH,
            int diffFactor
    ) {
        // Both sides default to outgoing neighbors.
        this(g, store, context, stopRecursionTH, smallTH, diffFactor, Direction.OUTGOING, Direction.OUTGOING);
    }

    /**
     * Constructor for the CommonNeighborIterator for a pair of src and destination nodes which are part of an
     * entire graph.
     *
     * @param g input graph
     * @param store pre-built segment-state to use for finding common neighbors.
     * @param context context object that next() method is called on, once for each common neighbor.
     * @param runtimeConfig the runtime configuration containing default values
     */
    public IndexedCommonNeighborIterator(GmGraph g,
                                         SegmentIndexStore store,
                                         CommonNeighborContext context,
                                         RuntimeConfig runtimeConfig){
        this(g, store, context,
                runtimeConfig.getCniStopRecursionDefault(),
                runtimeConfig.getCniSmallDefault(),
                runtimeConfig.getCniDiffFactorDefault());
    }

    /**
     * Resets both ranges to the full neighbor lists and clears nothingToDo, which undoes any
     * earlier setMinValue or setMaxValue. Node ids must leave room for reading n + 1 in the begin
     * arrays.
     */
    public void setSourceAndDestination(int src, int dst) {
        this.src = src;
        this.beginA = edgeArrayA.get(src);
        this.endA = edgeArrayA.get(src + 1);

        this.dest = dst;
        this.beginB = edgeArrayB.get(dst);
        this.endB = edgeArrayB.get(dst + 1);

        this.nothingToDo = false;
    }

    public void startSearch() {
        // Set by setMinValue or setMaxValue when a range became empty, in which case no common
        // neighbor can exist.
        if (nothingToDo) {
            return;
        }
        boolean flip = false;
        // flip starts false so side A is the source node. The private overload toggles it whenever
        // it swaps the sides.
        startSearch(src, dest, arrayA, beginA, endA, arrayB, beginB, endB, flip);
    }

    public void setMinValue(int value) {
        // Only the iteration marks move; the neighbor arrays are untouched. Once nothingToDo is
        // set it stays set until setSourceAndDestination, so later bound calls cannot undo it.
        beginA = BinarySearch.lowerBound(arrayA, beginA, endA, value);
        if (beginA >= endA) {
            nothingToDo = true;
            return;
        }

        beginB = BinarySearch.lowerBound(arrayB, beginB, endB, value);
        if (beginB >= endB) {
            nothingToDo = true;
            return;
        }
    }

    public void setMaxValue(int value) {
        // The end is narrowed by searching only the current begin-end range, so this call can be
        // combined with setMinValue in either order.
        endA = BinarySearch.lowerBound(arrayA, beginA, endA, value);
        if (beginA >= endA) {
            nothingToDo = true;
            return;
        }

        endB = BinarySearch.lowerBound(arrayB, beginB, endB, value);
        if (beginB >= endB) {
            nothingToDo = true;
            return;
        }
    }

    /**
     * Walks arrayA from beginA. For each value it searches only the segment of the other list
     * whose value range can hold it, as given by indexB. indexB has one entry per segment plus a
     * closing one, so reading i + 1 stays inside it.
     */
    private void processUsingIndex(IntArray arrayA, long beginA, long endA, IntArray arrayB, long[] indexB, boolean flip, int maxSegRange) {
        while (beginA < endA) {
            int aN = arrayA.get(beginA);
            // segment of indexB whose value range may contain aN
            int i = Math.max(0, aN / maxSegRange - (aN % maxSegRange == 0 ? 1 : 0));

            // Segment i covers values above i * maxSegRange up to (i + 1) * maxSegRange, matching
            // SegmentIndexStore.init. With maxSegRange 100, 250 falls in segment 2, 200 in segment
            // 1 and 0 in segment 0.
            long segStartB = indexB[i];
            long segEndB = indexB[i + 1];
            long sizeB = segEndB - segStartB;

            if (sizeB == 0) {
                // out of bounds, so no chance to gain a result for our current value a from arrayA
                // step over this segment
                long maxValForSegment = (i + 1) * maxSegRange - 1;
                // beginA always advances at least once. Skipping stops at the first value not
                // below maxValForSegment; a value still in this segment just lands in this empty
                // branch again.
                for (beginA++; beginA < endA; beginA++) {
                    int a = arrayA.get(beginA);
                    if (!(a < maxValForSegment)) break;
                }
            } else {
                long x;
                // Only the positions of segment i in arrayB are searched, and small segments are
                // scanned linearly.
                if (aux.isSmall(sizeB)) {
                    x = aux.doLinearSearch(arrayA, arrayB, beginA, endA, segStartB, segEndB, flip);
                } else {
                    x = aux.doStandardBinarySearch(arrayA, arrayB, beginA, endA, segStartB, segEndB, flip);
                }
                // x is the resume position in arrayA. When it does not move past beginA, step by
                // one so the loop always progresses.
                if (x <= beginA) {
                    beginA ++;
                } else {
                    beginA = x;
                }
            }
        }
    }


    private void startSearch(int src, int dest, IntArray arrayA, long beginA, long endA, IntArray arrayB, long beginB, long endB, boolean flip) {
        long sizeA = endA - beginA;
        long sizeB = endB - beginB;

        // An empty range means there are no common neighbors and the context is never called.
        if (sizeA == 0 || sizeB == 0) {
            // nothing to do
        } else {
            SegmentIndexStore storeA = flip ? this.storeB : this.storeA;
            SegmentIndexStore storeB = flip ? this.storeA : this.storeB;
            // Each index is read with the segment range of the store it was built from.
            int maxSegRangeA = storeA.maxSegRange;
            int maxSegRangeB = storeB.maxSegRange;

            long[][][] startsA = storeA.starts;
            long[][][] startsB = storeB.starts;

            // An entry is null when the node has at most k neighbors in that direction, or when
            // incoming lists were not indexed.
            long[] indexA = startsA[directionA][src];
            long[] indexB = startsB[directionB][dest];

            //try to use the smaller array as outer loop
            if (sizeA < sizeB) {
                // All per-side values, the index included, are swapped together so each index
                // still describes its own array. Afterwards sizeA >= sizeB, and flip records that
                // the sides are exchanged.
                long tmp = beginA;
                beginA = beginB;
                beginB = tmp;

                tmp = endA;
                endA = endB;
                endB = tmp;

                long[] tmpIndex = indexA;
                indexA = indexB;
                indexB = tmpIndex;

                int tmpRange = maxSegRangeA;
                maxSegRangeA = maxSegRangeB;
                maxSegRangeB = tmpRange;

                long tmpSize = sizeA;
                sizeA = sizeB;
                sizeB = tmpSize;

                IntArray tmpArray = arrayA;
                arrayA = arrayB;
                arrayB = tmpArray;

                flip = !flip;
            }

            // Uses a linear merge when the larger list is below stopRecursion or less than
            // diffFactor times the smaller one. For example, with diffFactor 4, sizes 300 and 100
            // give 300 < 400, so the search is linear.
            if (sizeA < aux.stopRecursion || sizeA < sizeB * aux.diffFactor) {
                aux.doLinearSearch(arrayA, arrayB, beginA, endA, beginB, endB, flip);

            } else if (indexA != null) {
                // The index belongs to the larger list, so the smaller list B drives the outer
                // loop. The arguments are passed in swapped order, hence flip is toggled again.
                flip = !flip;
                processUsingIndex(arrayB, beginB, endB, arrayA, indexA, flip, maxSegRangeA);

            } else if (indexB != null) {
                // Only the smaller list has an index, so the larger list A drives the outer loop
                // and each of its values probes one segment of B.
                processUsingIndex(arrayA, beginA, endA, arrayB, indexB, flip, maxSegRangeB);

            } else {
                // Neither list is indexed, so the search falls back to the recursive binary
                // search.
                aux.doRecursiveBinarySearch(arrayA, arrayB, beginA, endA, beginB, endB, flip);
            }
        }
    }
}
