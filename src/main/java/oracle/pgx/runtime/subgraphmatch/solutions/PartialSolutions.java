package oracle.pgx.runtime.subgraphmatch.solutions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.collections.lists.BigBooleanSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigDoubleSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigFloatSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentRecordList;
import oracle.pgx.runtime.util.collections.lists.BigObjectList;
import oracle.pgx.runtime.util.collections.lists.BigPathSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigSegmentListUtils;
import oracle.pgx.runtime.util.collections.lists.BigStringSegmentList;
import oracle.pgx.runtime.util.collections.lists.TwoListBigPoint2DList;
import oracle.pgx.runtime.util.collections.lists.TwoListBigTimeWithTimezoneList;
import oracle.pgx.runtime.util.collections.lists.TwoListBigTimestampWithTimezoneList;

/**
 * Keeps intermediate subgraph matches (solutions in the following).
 * <p>
 * While processing a set of input solutions this object may be used to store results, without modifying
 * the provided solutions.
 * Once we are done with solutions in the input solutions set, the output solution sets are merged into a new
 * input solution set.
 */
public class PartialSolutions implements MemoryResource, Cloneable {
    /** Solution set from which solutions are read from.  */
    private SolutionSet inSolutionSet;
    /** Solution set used for output solutions of subqueries. */
    private SolutionSet outSolutionSet;
    /** Output solution sets, merged into the input solution set afterwards. */
    private final List<SolutionSet> outSolutionSets;
    /** Current subgraph query context.  */
    private SubgraphMatchContext subMatchCtx;

    /** # of node columns in the output solution set */
    private int outNodeSolutionSize;
    /** # of edge columns in the output solution set */
    private int outEdgeSolutionSize;
    /** # of path columns in the output solution set */
    private int outPathSolutionSize;
    /** # of long columns in the output solution set */
    private int outLongSolutionSize;
    /** # of double columns in the output solution set */
    private int outDoubleSolutionSize;
    /** # of int columns in the output solution set */
    private int outIntSolutionSize;
    /** # of string columns in the output solution set */
    private int outStringSolutionSize;
    /** # of boolean columns in the output solution set */
    private int outBooleanSolutionSize;
    /** # of float columns in the output solution set */
    private int outFloatSolutionSize;
    /** # of string set columns in the output solution set */
    private int outStringSetSolutionSize;
    /** # of local date columns in the output solution set */
    private int outLocalDateSolutionSize;
    /** # of time columns in the output solution set */
    private int outTimeSolutionSize;
    /** # of timestamp columns in the output solution set */
    private int outTimestampSolutionSize;
    /** # of timeWithTimezone columns in the output solution set */
    private int outTimeWithTimezoneSolutionSize;
    /** # of timestampWithTimezone columns in the output solution set */
    private int outTimestampWithTimezoneSolutionSize;
    /** # of point2d columns in the output solution set */
    private int outPoint2DSolutionSize;

    /**
     * Constructor.
     *
     * @param subMatchCtx
     *  current subgraph query context
     */
    public PartialSolutions(SubgraphMatchContext subMatchCtx) {
        // Defaults to 131072 solutions (2^17) per segment for both the input and the output
        // solution set.
        this(subMatchCtx, 131072L);
    }

    /**
     * Constructor.
     *
     * @param subMatchCtx               subgraph query context to which the solutions set belongs to
     * @param numberOfRecordsPerSegment number of solutions (aka records) per segment
     */
    public PartialSolutions(SubgraphMatchContext subMatchCtx, long numberOfRecordsPerSegment) {
        // The context decides below whether this object takes the sub-query path, which reuses one
        // pre-allocated output set, or the path that collects many output sets and merges them.
        this.subMatchCtx = subMatchCtx;

        inSolutionSet = new SolutionSet(subMatchCtx, numberOfRecordsPerSegment);

        outSolutionSet = new SolutionSet(subMatchCtx, numberOfRecordsPerSegment);

        // Starts empty; only allocateOutSolutionsSet adds to it, and mergeSolutions or
        // clearOutSolutionSets empty it again.
        outSolutionSets = new ArrayList<>();
    }

    /**
     * Copy constructor: every solution set, including each pending output set, is cloned, so the
     * copy and the original share no SolutionSet instance. The out-column sizes are not copied and
     * stay zero until prepareSolutions is called on the copy.
     */
    public PartialSolutions(PartialSolutions other) {
        this.subMatchCtx = other.subMatchCtx;
        this.inSolutionSet = other.inSolutionSet.clone();
        this.outSolutionSet = other.outSolutionSet.clone();

        // The local list shadows the field, so the final field is assigned exactly once, after all
        // clones have succeeded.
        List<SolutionSet> outSolutionSets = new ArrayList<>(other.outSolutionSets.size());
        for (int i = 0; i < other.outSolutionSets.size(); i++) {
            outSolutionSets.add(other.outSolutionSets.get(i).clone());
        }
        this.outSolutionSets = outSolutionSets;
    }

    @Override
    public PartialSolutions clone() {
        // Delegates to the copy constructor instead of Object.clone, so the list and solution sets
        // are cloned rather than shared.
        return new PartialSolutions(this);
    }

    /**
     * Reset the input solution set with provided solution set.
     *
     * @param outSolutionSet
     *  output solution set to be used as new input solution set
     */
    public void overrideInSolutions(SolutionSet outSolutionSet) {
        // Pending output sets would be lost or merged into the wrong input set if the input were
        // replaced now, so this is only allowed once they have been merged or cleared.
        if (outSolutionSets.size() > 0) {
            throw new IllegalStateException(ErrorMessages.getMessage("UNEXPECTED_COLLECTION_SIZE", 0,
                    outSolutionSets.size()));
        }
        // In a sub-query the given set is ignored; the pre-allocated output set becomes the input,
        // and the old input is cleaned and reused as the next output set.
        if (subMatchCtx.isSubQuery()) {
            swapSolutions();
        } else {
            // The old input set is closed before being replaced, so its memory is released; the
            // caller hands over ownership of the given set.
            AutoCloseableHelper.closeAll(this.inSolutionSet);
            this.inSolutionSet = outSolutionSet;
        }
    }

    /**
     * Returns the in solutions set.
     *
     * @return in SolutionSet
     */
    public SolutionSet getInSolutionSet() {
        return inSolutionSet;
    }

    /**
     * Return the subgraph query context to which we associated the solutions set.
     * @return subgraph query context
     */
    public SubgraphMatchContext getSubMatchCtx() {
        return subMatchCtx;
    }

    /**
     * Prepare a solution set with provided size.
     *
     * @param nodeSolutionSize
     *  number of nodes
     * @param edgeSolutionSize
     *  number of edges
     * @param longSolutionSize
     *  number of longs
     * @param doubleSolutionSize
     *  number of doubles
     * @param intSolutionSize
     *  number of ints
     * @param stringSolutionSize
     *  number of strings
     * @param booleanSolutionSize
     *  number of booleans
     * @param floatSolutionSize
     *  number of floats
     * @param stringSetSolutionSize
     *  number of string sets
     * @param localDateSolutionSize
     *  number of local dates
     * @param timeSolutionSize
     *  number of time objects
     * @param timestampSolutionSize
     *  number of timestamp objects
     * @param timeWithTimezoneSolutionSize
     *  number of timeWithTimezone objects
     * @param timestampWithTimezoneSolutionSize
     *  number of timestampWithTimezone objects
     * @param point2DSolutionSize
     *  number of point2d objects
     */
    public void prepareSolutions(
            int nodeSolutionSize,
            int edgeSolutionSize,
            int longSolutionSize,
            int doubleSolutionSize,
            int intSolutionSize,
            int stringSolutionSize,
            int booleanSolutionSize,
            int floatSolutionSize,
            int stringSetSolutionSize,
            int localDateSolutionSize,
            int timeSolutionSize,
            int timestampSolutionSize,
            int timeWithTimezoneSolutionSize,
            int timestampWithTimezoneSolutionSize,
            int point2DSolutionSize) {
        // The path column count is kept from the input set, because this overload takes no path
        // size.
        prepareSolutions(nodeSolutionSize,
                edgeSolutionSize,
                inSolutionSet.getPathSolutionSize(),
                longSolutionSize,
                doubleSolutionSize,
                intSolutionSize,
                stringSolutionSize,
                booleanSolutionSize,
                floatSolutionSize,
                stringSetSolutionSize,
                localDateSolutionSize,
                timeSolutionSize,
                timestampSolutionSize,
                timeWithTimezoneSolutionSize,
                timestampWithTimezoneSolutionSize,
                point2DSolutionSize);
    }

    /**
     * Prepare a solution set with provided size.
     *
     * @param nodeSolutionSize number of nodes
     * @param edgeSolutionSize number of edges
     */
    public void prepareSolutions(int nodeSolutionSize, int edgeSolutionSize) {
        // Only node and edge counts change; every other column count is taken over from the input
        // set.
        prepareSolutions(nodeSolutionSize,
                edgeSolutionSize,
                inSolutionSet.getPathSolutionSize(),
                inSolutionSet.getLongSolutionSize(),
                inSolutionSet.getDoubleSolutionSize(),
                inSolutionSet.getIntSolutionSize(),
                inSolutionSet.getStringSolutionSize(),
                inSolutionSet.getBooleanSolutionSize(),
                inSolutionSet.getFloatSolutionSize(),
                inSolutionSet.getStringSetSolutionSize(),
                inSolutionSet.getLocalDateSolutionSize(),
                inSolutionSet.getTimeSolutionSize(),
                inSolutionSet.getTimestampSolutionSize(),
                inSolutionSet.getTimeWithTimezoneSolutionSize(),
                inSolutionSet.getTimestampWithTimezoneSolutionSize(),
                inSolutionSet.getPoint2DSolutionSize());
    }

    /**
     * Prepare a solution set with provided size.
     *
     * @param nodeSolutionSize number of nodes
     * @param edgeSolutionSize number of edges
     * @param pathSolutionSize number of paths
     */
    public void prepareSolutions(int nodeSolutionSize, int edgeSolutionSize, int pathSolutionSize) {
        // Same as the two-argument form, with the path column count also supplied by the caller.
        prepareSolutions(nodeSolutionSize,
                edgeSolutionSize,
                pathSolutionSize,
                inSolutionSet.getLongSolutionSize(),
                inSolutionSet.getDoubleSolutionSize(),
                inSolutionSet.getIntSolutionSize(),
                inSolutionSet.getStringSolutionSize(),
                inSolutionSet.getBooleanSolutionSize(),
                inSolutionSet.getFloatSolutionSize(),
                inSolutionSet.getStringSetSolutionSize(),
                inSolutionSet.getLocalDateSolutionSize(),
                inSolutionSet.getTimeSolutionSize(),
                inSolutionSet.getTimestampSolutionSize(),
                inSolutionSet.getTimeWithTimezoneSolutionSize(),
                inSolutionSet.getTimestampWithTimezoneSolutionSize(),
                inSolutionSet.getPoint2DSolutionSize());
    }

    /**
     * Prepare a solution set with provided sizes.
     *
     * @param nodeSolutionSize                  number of nodes
     * @param edgeSolutionSize                  number of edges
     * @param pathSolutionSize                  number of paths
     * @param longSolutionSize                  number of longs
     * @param doubleSolutionSize                number of doubles
     * @param intSolutionSize                   number of ints
     * @param stringSolutionSize                number of strings
     * @param booleanSolutionSize               number of booleans
     * @param floatSolutionSize                 number of floats
     * @param stringSetSolutionSize             number of string sets
     * @param localDateSolutionSize             number of local dates
     * @param timeSolutionSize                  number of time objects
     * @param timestampSolutionSize             number of timestamp objects
     * @param timeWithTimezoneSolutionSize      number of timeWithTimezone objects
     * @param timestampWithTimezoneSolutionSize number of timestampWithTimezone objects
     * @param point2DSolutionSize               number of point2d objects
     */
    public void prepareSolutions(
            int nodeSolutionSize,
            int edgeSolutionSize,
            int pathSolutionSize,
            int longSolutionSize,
            int doubleSolutionSize,
            int intSolutionSize,
            int stringSolutionSize,
            int booleanSolutionSize,
            int floatSolutionSize,
            int stringSetSolutionSize,
            int localDateSolutionSize,
            int timeSolutionSize,
            int timestampSolutionSize,
            int timeWithTimezoneSolutionSize,
            int timestampWithTimezoneSolutionSize,
            int point2DSolutionSize) {

        // Only records the output layout; no memory is allocated here. The values are read later
        // by mergeSolutions, createOutSolutionsSet and getAlreadyAllocatedOutSolutionSet, so this
        // must run before those.
        outNodeSolutionSize = nodeSolutionSize;
        outEdgeSolutionSize = edgeSolutionSize;
        outPathSolutionSize = pathSolutionSize;
        outLongSolutionSize = longSolutionSize;
        outDoubleSolutionSize = doubleSolutionSize;
        outIntSolutionSize = intSolutionSize;
        outStringSolutionSize = stringSolutionSize;
        outBooleanSolutionSize = booleanSolutionSize;
        outFloatSolutionSize = floatSolutionSize;
        outStringSetSolutionSize = stringSetSolutionSize;
        outLocalDateSolutionSize = localDateSolutionSize;
        outTimeSolutionSize = timeSolutionSize;
        outTimestampSolutionSize = timestampSolutionSize;
        outTimeWithTimezoneSolutionSize = timeWithTimezoneSolutionSize;
        outTimestampWithTimezoneSolutionSize = timestampWithTimezoneSolutionSize;
        outPoint2DSolutionSize = point2DSolutionSize;
    }

    /**
     * Prepare a solution set using sizes from input solution set.
     */
    public void prepareSolutions() {
        // Keeps the input layout unchanged for the output, for example for a step that only
        // filters solutions.
        prepareSolutions(inSolutionSet.getNodeSolutionSize(), inSolutionSet.getEdgeSolutionSize());
    }

    /**
     * Double-buffering used for sub-queries: the output becomes the new input, and the former
     * input is cleaned so it can be reused as the next output.
     */
    private void swapSolutions() {
        SolutionSet aux = inSolutionSet;
        inSolutionSet = outSolutionSet;
        outSolutionSet = aux;
        outSolutionSet.clean();
        // Makes the next getAlreadyAllocatedOutSolutionSet call re-initialize the reused set with
        // the then-current output column sizes.
        outSolutionSetIsInitialized = false;
    }

    /**
     * Merge all solutions sets.
     */
    public void mergeSolutions() {
        // Sub-queries write into a single output set, so there is nothing to merge; a swap is
        // enough.
        if (subMatchCtx.isSubQuery()) {
            swapSolutions();
            return;
        }
        // Read once so the parallel workers below use a fixed count.
        int numOutSolutionSets = outSolutionSets.size();

        // The old input is closed before the new one is built, yet its context is read afterwards
        // on the next line; this relies on getSubgraphMatchContext still working on a closed set.
        AutoCloseableHelper.closeAll(inSolutionSet);
        inSolutionSet = new SolutionSet(
                this.inSolutionSet.getSubgraphMatchContext(),
                outNodeSolutionSize,
                outEdgeSolutionSize,
                outPathSolutionSize,
                outLongSolutionSize,
                outDoubleSolutionSize,
                outIntSolutionSize,
                outStringSolutionSize,
                outBooleanSolutionSize,
                outFloatSolutionSize,
                outStringSetSolutionSize,
                outLocalDateSolutionSize,
                outTimeSolutionSize,
                outTimestampSolutionSize,
                outTimeWithTimezoneSolutionSize,
                outTimestampWithTimezoneSolutionSize,
                outPoint2DSolutionSize);

        // iterate over all output solution sets to create the signatures in the merged input solution set, so that
        // we can merge them in parallel afterwards
        for (SolutionSet outSolutionSet : outSolutionSets) {
            // Blocks are created one after another here because getOrCreateSolutionBlock changes
            // the block map; in the parallel phase each worker then only fills the block it was
            // given.
            for (SolutionBlock outSolutionBlock : outSolutionSet.getSolutionBlocks().values()) {
                // Each output block is expected to be non-globalized and non-empty, so every block
                // created in the input receives at least one solution.
                assert !outSolutionBlock.isGlobalized;
                assert outSolutionBlock.getSolutionCount() > 0;

                inSolutionSet.getOrCreateSolutionBlock(outSolutionBlock.getSignature());
            }
        }

        // iterate over all signatures in the merged input solution set to merge
        // the corresponding out solution blocks in parallel
        final Collection<SolutionBlock> inSolutionBlocksCollection = inSolutionSet.getSolutionBlocks().values();
        final SolutionBlock[] inSolutionBlocks =
                inSolutionBlocksCollection.toArray(new SolutionBlock[inSolutionBlocksCollection.size()]);

        // One signature per work item; each worker writes only its own input block, so the workers
        // need no locking between them.
        Parallel.foreach(new ThreadPool.ForEachInt(0, inSolutionBlocks.length, 1) {
            @Override
            public void doSegment(int from, int to) {
                for (int s = from; s < to; s++) {
                    SolutionBlock inSolutionBlock = inSolutionBlocks[s];
                    SolutionBlockSignature signature = inSolutionBlock.getSignature();

                    long totalSolutions = 0;

                    // get all big segment lists from the in block
                    BigIntSegmentRecordList nodeResult = inSolutionBlock.getNodeSolutions();
                    BigLongSegmentRecordList edgeResult = inSolutionBlock.getEdgeSolutions();
                    BigPathSegmentList pathResult = inSolutionBlock.getPathSolutions();
                    BigLongSegmentRecordList longResult = inSolutionBlock.getLongSolutions();
                    BigDoubleSegmentRecordList doubleResult = inSolutionBlock.getDoubleSolutions();
                    BigIntSegmentRecordList intResult = inSolutionBlock.getIntSolutions();
                    BigStringSegmentList stringResult = inSolutionBlock.getStringSolutions();
                    BigBooleanSegmentRecordList booleanResult = inSolutionBlock.getBooleanSolutions();
                    BigFloatSegmentRecordList floatResult = inSolutionBlock.getFloatSolutions();
                    BigObjectList<Set<String>> stringSetResult = inSolutionBlock.getStringSetSolutions();
                    BigIntSegmentRecordList localDateResult = inSolutionBlock.getLocalDateSolutions();
                    BigIntSegmentRecordList timeResult = inSolutionBlock.getTimeSolutions();
                    BigLongSegmentRecordList timestampResult = inSolutionBlock.getTimestampSolutions();
                    TwoListBigTimeWithTimezoneList timeWithTimezoneResult =
                            inSolutionBlock.getTimeWithTimezoneSolutions();
                    TwoListBigTimestampWithTimezoneList timestampWithTimezoneResult =
                            inSolutionBlock.getTimestampWithTimezoneSolutions();
                    TwoListBigPoint2DList point2DResult = inSolutionBlock.getPoint2DSolutions();

                    // Whether the block has path columns decides, for every list, whether the
                    // merge must keep the data order. This keeps the rows of all columns aligned
                    // with the path list.
                    boolean hasPath = pathResult != null;

                    // find the corresponding out blocks by comparing the signatures and merge them into the in block
                    for (int i = 0; i < numOutSolutionSets; i++) {
                        // A signature may be missing from some output sets; those sets are
                        // skipped.
                        SolutionBlock outSolutionBlock = outSolutionSets.get(i).getSolutionBlock(signature);
                        if (outSolutionBlock != null) {
                            // The last output set that matches sets the path-order flag, so all
                            // matching blocks are assumed to agree on it.
                            inSolutionBlock.setPathStoredInReverseOrder(outSolutionBlock.isPathStoredInReverseOrder());
                            totalSolutions += outSolutionBlock.getSolutionCount();

                            // merge all lists of the out block into the ones of the in block
                            BigPathSegmentList pathList = outSolutionBlock.getPathSolutions();
                            // An output block with paths implies the input block with the same
                            // signature was also given a path list.
                            if (pathList != null) {
                                assert hasPath;
                                BigSegmentListUtils.mergeWithoutDataReordering(pathResult, pathList);
                            }

                            BigIntSegmentRecordList nodeList = outSolutionBlock.getNodeSolutions();
                            mergeRecords(nodeResult, nodeList, hasPath, UnsafeUtils.SIZE_OF_Int);

                            BigLongSegmentRecordList edgeList = outSolutionBlock.getEdgeSolutions();
                            mergeRecords(edgeResult, edgeList, hasPath, UnsafeUtils.SIZE_OF_Long);

                            BigLongSegmentRecordList longList = outSolutionBlock.getLongSolutions();
                            mergeRecords(longResult, longList, hasPath, UnsafeUtils.SIZE_OF_Long);

                            BigDoubleSegmentRecordList doubleList = outSolutionBlock.getDoubleSolutions();
                            mergeRecords(doubleResult, doubleList, hasPath, UnsafeUtils.SIZE_OF_Double);

                            BigIntSegmentRecordList intList = outSolutionBlock.getIntSolutions();
                            mergeRecords(intResult, intList, hasPath, UnsafeUtils.SIZE_OF_Int);

                            BigStringSegmentList stringList = outSolutionBlock.getStringSolutions();
                            mergeBigStringSegmentLists(stringResult, hasPath, stringList);

                            BigBooleanSegmentRecordList booleanList = outSolutionBlock.getBooleanSolutions();
                            mergeRecords(booleanResult, booleanList, hasPath, UnsafeUtils.SIZE_OF_Boolean);

                            BigFloatSegmentRecordList floatList = outSolutionBlock.getFloatSolutions();
                            mergeRecords(floatResult, floatList, hasPath, UnsafeUtils.SIZE_OF_Float);

                            BigObjectList<Set<String>> stringSetList = outSolutionBlock.getStringSetSolutions();
                            mergeBigObjectLists(stringSetResult, stringSetList);

                            BigIntSegmentRecordList localDateList = outSolutionBlock.getLocalDateSolutions();
                            mergeRecords(localDateResult, localDateList, hasPath, UnsafeUtils.SIZE_OF_Int);

                            BigIntSegmentRecordList timeSolutions = outSolutionBlock.getTimeSolutions();
                            mergeRecords(timeResult, timeSolutions, hasPath, UnsafeUtils.SIZE_OF_Int);

                            BigLongSegmentRecordList timeStampList = outSolutionBlock.getTimestampSolutions();
                            mergeRecords(timestampResult, timeStampList, hasPath, UnsafeUtils.SIZE_OF_Long);

                            TwoListBigTimeWithTimezoneList timeWithTimezoneList =
                                    outSolutionBlock.getTimeWithTimezoneSolutions();
                            mergeBigTimeWithTimezone(timeWithTimezoneResult, timeWithTimezoneList, hasPath);

                            TwoListBigTimestampWithTimezoneList timestampWithTimezoneList =
                                    outSolutionBlock.getTimestampWithTimezoneSolutions();
                            mergeTimestampWithTimezone(timestampWithTimezoneResult, timestampWithTimezoneList, hasPath);

                            TwoListBigPoint2DList point2DList = outSolutionBlock.getPoint2DSolutions();
                            mergePoint2D(point2DResult, point2DList, hasPath);
                        }
                    }

                    // update the solution count in the inSolutionBlock
                    inSolutionBlock.solutionCount = totalSolutions;
                }
            }
        });

        // The lists of the output sets are cleared here but not closed, as their data now lives in
        // the merged input.
        outSolutionSets.clear();
    }

    /**
     * Appends every element of the source list to the target. The source may be null, meaning the
     * column is absent.
     */
    private <T> void mergeBigObjectLists(BigObjectList<T> stringSetResult, BigObjectList<T> stringSetList) {
        if (stringSetList != null) {
            assert stringSetResult != null;

            // elements are copied by reference
            for (T elem : stringSetList) {
                stringSetResult.add(elem);
            }
        }
    }

    /**
     * typeSize is the byte width of one element in the list, used by BigSegmentListUtils to copy
     * the data.
     */
    private <T extends BigSegmentList> void mergeBigSegmentLists(T target, T source, boolean hasPath, long typeSize) {
        // with paths present, the data order of the merged lists is kept
        if (hasPath) {
            // Used when paths are present, so the rows stay aligned with the path list, which is
            // merged without reordering.
            BigSegmentListUtils.mergeWithoutDataReordering(target, source, typeSize);
        } else {
            BigSegmentListUtils.merge(target, source, typeSize);
        }
    }

    /**
     * A null source means the block has no such column; the target must then exist whenever the
     * source does.
     */
    private <T extends BigSegmentList> void mergeRecords(T target, T source, boolean hasPath, long typeSize) {
        if (source != null) {
            assert target != null;
            mergeBigSegmentLists(target, source, hasPath, typeSize);
        }
    }

    private void mergeBigStringSegmentLists(BigStringSegmentList stringResult, boolean hasPath,
                                            BigStringSegmentList stringList) {
        if (stringList != null) {
            assert stringResult != null;

            // Only the pointer list (long elements) is merged, while the string data the pointers
            // refer to is left in place.
            mergeBigSegmentLists(stringResult.getPointersList(), stringList.getPointersList(), hasPath,
                    UnsafeUtils.SIZE_OF_Long);
        }
    }

    private void mergeBigTimeWithTimezone(TwoListBigTimeWithTimezoneList timeWithTimezoneResult,
                                          TwoListBigTimeWithTimezoneList timeWithTimezoneList, boolean hasPath) {
        if (timeWithTimezoneList != null) {
            assert timeWithTimezoneResult != null;

            // Time and offset parts are stored in two parallel lists and must be merged in the
            // same way to stay aligned.
            mergeBigSegmentLists(timeWithTimezoneResult.getTimeWithTimezoneTimePartSolutions(),
                    timeWithTimezoneList.getTimeWithTimezoneTimePartSolutions(), hasPath, UnsafeUtils.SIZE_OF_Int);

            mergeBigSegmentLists(timeWithTimezoneResult.getTimeWithTimezoneOffsetPartSolutions(),
                    timeWithTimezoneList.getTimeWithTimezoneOffsetPartSolutions(), hasPath, UnsafeUtils.SIZE_OF_Int);
        }
    }

    private void mergeTimestampWithTimezone(TwoListBigTimestampWithTimezoneList resultList,
                                            TwoListBigTimestampWithTimezoneList tmpList, boolean hasPath) {
        if (tmpList != null) {
            assert resultList != null;

            // Timestamp part is long-wide and offset part int-wide; both use the same ordering
            // mode so they stay paired.
            mergeBigSegmentLists(resultList.getTimestampWithTimezoneTimestampPartSolutions(),
                    tmpList.getTimestampWithTimezoneTimestampPartSolutions(), hasPath, UnsafeUtils.SIZE_OF_Long);

            mergeBigSegmentLists(resultList.getTimestampWithTimezoneOffsetPartSolutions(),
                    tmpList.getTimestampWithTimezoneOffsetPartSolutions(), hasPath, UnsafeUtils.SIZE_OF_Int);
        }
    }

    private void mergePoint2D(TwoListBigPoint2DList point2DResult, TwoListBigPoint2DList point2DList, boolean hasPath) {
        if (point2DList != null) {
            assert point2DResult != null;

            // Latitude and longitude lists are merged with the same ordering mode so each pair
            // stays together.
            mergeBigSegmentLists(point2DResult.getLatitudeSolutions(), point2DList.getLatitudeSolutions(), hasPath,
                    UnsafeUtils.SIZE_OF_Double);

            mergeBigSegmentLists(point2DResult.getLongitudeSolutions(), point2DList.getLongitudeSolutions(), hasPath,
                    UnsafeUtils.SIZE_OF_Double);
        }
    }

    /**
     * Clear the out solution list.
     */
    public void clearOutSolutionSets() {
        // Output sets are closed before the list is emptied; this drops output that has not been
        // merged.
        AutoCloseableHelper.closeAll(outSolutionSets);
        outSolutionSets.clear();
    }

    @Override
    public void finalize() throws Throwable {
        try {
          // Releases memory when the object is garbage-collected without being closed; close may
          // therefore run twice.
          close();
        } finally {
          super.finalize();
        }
    }

  @Override
    public void close() {
        // Closes both working sets and any pending output sets.
        AutoCloseableHelper.closeAll(inSolutionSet, outSolutionSet);
        clearOutSolutionSets();
    }

    /**
     * Create a solutions set ready to be used for computing output solutions.
     *
     * @return new output solutions set
     */
    public SolutionSet createOutSolutionsSet() {
        // Sub-queries always get the same reused output set; otherwise a new set is built from the
        // sizes prepared last, and the caller owns it.
        if (subMatchCtx.isSubQuery()) {
            return getAlreadyAllocatedOutSolutionSet();
        } else {
            return new SolutionSet(
                    subMatchCtx,
                    outNodeSolutionSize,
                    outEdgeSolutionSize,
                    outPathSolutionSize,
                    outLongSolutionSize,
                    outDoubleSolutionSize,
                    outIntSolutionSize,
                    outStringSolutionSize,
                    outBooleanSolutionSize,
                    outFloatSolutionSize,
                    outStringSetSolutionSize,
                    outLocalDateSolutionSize,
                    outTimeSolutionSize,    
                    outTimestampSolutionSize,
                    outTimeWithTimezoneSolutionSize,
                    outTimestampWithTimezoneSolutionSize,
                    outPoint2DSolutionSize
            );
        }
    }

    /**
     * Create a solution set ready to store output solutions.
     *
     * @return solution set
     */
    public SolutionSet allocateOutSolutionsSet() {
        if (subMatchCtx.isSubQuery()) {
            return getAlreadyAllocatedOutSolutionSet();
        } else {
            SolutionSet outSolutionsSet;
            // Synchronized because several threads can allocate output sets at once while sharing
            // the ArrayList.
            synchronized (this) {
                outSolutionsSet = createOutSolutionsSet();
                // Registered for mergeSolutions, which takes over ownership of the set.
                outSolutionSets.add(outSolutionsSet);
            }
            return outSolutionsSet;
        }
    }

    /**
     * Reset by swapSolutions; only the sub-query path uses it.
     */
    private boolean outSolutionSetIsInitialized = false;

    private SolutionSet getAlreadyAllocatedOutSolutionSet() {
        assert subMatchCtx.isSubQuery();
        // Initializes the set only once per swap, so parallel callers share one set, using the
        // sizes in effect at the first call after the swap.
        if (!outSolutionSetIsInitialized) {
            outSolutionSet.initialize(
                    outNodeSolutionSize,
                    outEdgeSolutionSize,
                    outPathSolutionSize,
                    outLongSolutionSize,
                    outDoubleSolutionSize,
                    outIntSolutionSize,
                    outStringSolutionSize,
                    outBooleanSolutionSize,
                    outFloatSolutionSize,
                    outStringSetSolutionSize,
                    outLocalDateSolutionSize,
                    outTimeSolutionSize,
                    outTimestampSolutionSize,
                    outTimeWithTimezoneSolutionSize,
                    outTimestampWithTimezoneSolutionSize,
                    outPoint2DSolutionSize);
            outSolutionSetIsInitialized = true;
        }

        return outSolutionSet;
    }
}
