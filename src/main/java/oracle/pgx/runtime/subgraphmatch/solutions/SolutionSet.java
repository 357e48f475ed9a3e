package oracle.pgx.runtime.subgraphmatch.solutions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

import org.apache.commons.lang3.tuple.Triple;

/**
 * A set of solutions containing one or more solution blocks.
 */
public final class SolutionSet implements MemoryResource, Cloneable {

    private final SubgraphMatchContext subgraphMatchContext;

    /**
     * Map of currently used solution blocks within this solution set.
     * These blocks are kept in insertion order and identified by their signature ({@link SolutionBlockSignature}).
     */
    private final Map<SolutionBlockSignature, SolutionBlock> solutionBlocks = new LinkedHashMap<>();

    /**
     * Map of cleaned solution blocks kept for reuse.
     * When a block is cleaned or removed within a sub query it is put in this set of blocks to be reused later.
     * <p>This optimization prevents repeated allocations of blocks within sub queries.
     */
    private final Map<SolutionBlockSignature, SolutionBlock> cachedSolutionBlocks = new HashMap<>();

    /**
     * The maximum number of records within a segment of a solution buffer.
     */
    private long recordPerSegment;

    /**
     * Current number of solution with node values.
     */
    private int nodeSolutionSize;
    /**
     * Current number of solution with edge values.
     */
    private int edgeSolutionSize;
    /**
     * Current number of solution with path values.
     */
    private int pathSolutionSize;
    /**
     * Current number of solution with {@link Long Longs}.
     */
    private int longSolutionSize;
    /**
     * Current number of solution with {@link Double doubles}.
     */
    private int doubleSolutionSize;
    /**
     * Current number of solution with {@link Integer ints}.
     */
    private int intSolutionSize;
    /**
     * Current number of solution with {@link String Strings}.
     */
    private int stringSolutionSize;
    /**
     * Current number of solution with {@link Boolean booleans}.
     */
    private int booleanSolutionSize;
    /**
     * Current number of solution with {@link Float floats}.
     */
    private int floatSolutionSize;
    /**
     * Current number of solution with string sets.
     */
    private int stringSetSolutionSize;

    /**
     * Current number of solution with {@link java.time.LocalDate local dates}.
     */
    private int localDateSolutionSize;

    /**
     * Current number of solution with {@link java.time.LocalTime times}.
     */
    private int timeSolutionSize;

    /**
     * Current number of solution with {@link java.time.LocalDateTime timestamps}.
     */
    private int timestampSolutionSize;

    /**
     * Current number of solution with {@link java.time.OffsetTime times with timezone}.
     */
    private int timeWithTimezoneSolutionSize;

    /**
     * Current number of solution with {@link java.time.OffsetDateTime timestamps with timezone}.
     */
    private int timestampWithTimezoneSolutionSize;

    /**
     * Current number of solution with 2D points.
     */
    private int point2DSolutionSize;

    /**
     * @param subgraphMatchContext
     *     the subgraph match context this solution set belong to
     * @param nodeSolutionSize
     *     initial number of node solutions
     * @param edgeSolutionSize
     *     initial number of edge solutions
     * @param pathSolutionSize
     *     initial number of path solutions
     * @param longSolutionSize
     *     initial number of long solutions
     * @param doubleSolutionSize
     *     initial number of double solutions
     * @param intSolutionSize
     *     initial number of integer solutions
     * @param stringSolutionSize
     *     initial number of string solutions
     * @param booleanSolutionSize
     *     initial number of boolean solutions
     * @param floatSolutionSize
     *     initial number of float solutions
     */
    public SolutionSet(SubgraphMatchContext subgraphMatchContext, int nodeSolutionSize, int edgeSolutionSize,
            int pathSolutionSize, int longSolutionSize, int doubleSolutionSize, int intSolutionSize,
            int stringSolutionSize, int booleanSolutionSize, int floatSolutionSize, int stringSetSolutionSize,
            int localDateSolutionSize, int timeSolutionSize, int timestampSolutionSize, int timeWithTimezoneSolutionSize,
            int timestampWithTimezoneSolutionSize, int point2DSolutionSize) {
        // The 131072 records-per-segment default is repeated in both initialize overloads, so all
        // three must change together.
        this(subgraphMatchContext, 131072L,
                nodeSolutionSize,
                edgeSolutionSize,
                pathSolutionSize,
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
                point2DSolutionSize
        );
    }

    /**
     * @param subgraphMatchContext
     *     the subgraph match context this solution set belong to
     * @param recordsPerSegment
     *     maximum number of records per segment
     * @param nodeSolutionSize
     *     initial number of node solutions
     * @param edgeSolutionSize
     *     initial number of edge solutions
     * @param pathSolutionSize
     *     initial number of path solutions
     * @param longSolutionSize
     *     initial number of long solutions
     * @param doubleSolutionSize
     *     initial number of double solutions
     * @param intSolutionSize
     *     initial number of integer solutions
     * @param stringSolutionSize
     *     initial number of string solutions
     * @param booleanSolutionSize
     *     initial number of boolean solutions
     * @param floatSolutionSize
     *     initial number of float solutions
     */
    public SolutionSet(SubgraphMatchContext subgraphMatchContext, long recordsPerSegment, int nodeSolutionSize,
            int edgeSolutionSize, int pathSolutionSize, int longSolutionSize, int doubleSolutionSize,
            int intSolutionSize, int stringSolutionSize, int booleanSolutionSize, int floatSolutionSize,
            int stringSetSolutionSize, int localDateSolutionSize, int timeSolutionSize, int timestampSolutionSize,
            int timeWithTimezoneSolutionSize, int timestampWithTimezoneSolutionSize, int point2DSolutionSize) {
        this.subgraphMatchContext = subgraphMatchContext;
        initialize(recordsPerSegment,
                nodeSolutionSize,
                edgeSolutionSize,
                pathSolutionSize,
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
                point2DSolutionSize
        );
    }

    /**
     * @param subgraphMatchContext
     *     the subgraph match context this solution set belong to
     * @param recordsPerSegment
     *     maximum number of records per segment
     */
    public SolutionSet(SubgraphMatchContext subgraphMatchContext, long recordsPerSegment) {
        // All column sizes start at zero. Blocks only get real columns after a later initialize
        // call with sizes.
        this(subgraphMatchContext, recordsPerSegment, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Initializes this solution set with the specified node/edge solution sizes leaving the other sizes to zero.
     *
     * @param nodeSolutionSize
     *     space in number of long to reserve per solution for the node solutions
     * @param edgeSolutionSize
     *     space in number of long to reserve per solution for the edge solutions
     */
    public void initialize(int nodeSolutionSize, int edgeSolutionSize) {
        initialize(131072L,
                nodeSolutionSize,
                edgeSolutionSize,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        );
    }

    /**
     * Initializes this solution set with the specified solution sizes and the default number of records per segment.
     *
     * @param nodeSolutionSize
     *     space in number of long to reserve per solution for the node solutions
     * @param edgeSolutionSize
     *     space in number of long to reserve per solution for the edge solutions
     * @param pathSolutionSize
     *     space in number of long to reserve per solution for the path solutions
     * @param longSolutionSize
     *     space in number of long to reserve per solution for the long solutions
     * @param doubleSolutionSize
     *     space in number of double to reserve per solution for the double solutions
     * @param intSolutionSize
     *     space in number of integer to reserve per solution for the int solutions
     * @param stringSolutionSize
     *     space in number of integer to reserve per solution for the string solutions
     * @param booleanSolutionSize
     *     space in number of boolean to reserve per solution for the boolean solutions
     * @param floatSolutionSize
     *     space in number of float to reserve per solution for the float solutions
     * @param stringSetSolutionSize
     *     space in number of string set to reserve per solution for the string set solutions
     * @param localDateSolutionSize
     *     space in number of local date to reserve per solution for the local date solutions
     * @param timeSolutionSize
     *     space in number of time to reserve per solution for the time solutions
     * @param timestampSolutionSize
     *     space in number of timestamp to reserve per solution for the timestamp solutions
     * @param timeWithTimezoneSolutionSize
     *     space in number of local date to reserve per solution for the time with timezone solutions
     * @param timestampWithTimezoneSolutionSize
     *     space in number of timestamp to reserve per solution for the timestamp with timezone solutions
     * @param point2DSolutionSize
     *     space in number of 2D points to reserve per solution for the 2D points set solutions
     */
    public void initialize(int nodeSolutionSize, int edgeSolutionSize, int pathSolutionSize, int longSolutionSize,
            int doubleSolutionSize, int intSolutionSize, int stringSolutionSize, int booleanSolutionSize,
            int floatSolutionSize, int stringSetSolutionSize, int localDateSolutionSize, int timeSolutionSize,
            int timestampSolutionSize, int timeWithTimezoneSolutionSize, int timestampWithTimezoneSolutionSize,
            int point2DSolutionSize) {
        initialize(131072L,
                nodeSolutionSize,
                edgeSolutionSize,
                pathSolutionSize,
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
                point2DSolutionSize
        );
    }

    /**
     * Sets the solution sizes, re-initializes the current solution blocks and cleans them.
     *
     * @param recordPerSegment
     *     the maximum number of records within a segment
     * @param nodeSolutionSize
     *     space in number of long to reserve per solution for the node solutions
     * @param edgeSolutionSize
     *     space in number of long to reserve per solution for the edge solutions
     * @param pathSolutionSize
     *     space in number of long to reserve per solution for the path solutions
     * @param longSolutionSize
     *     space in number of long to reserve per solution for the long solutions
     * @param doubleSolutionSize
     *     space in number of double to reserve per solution for the double solutions
     * @param intSolutionSize
     *     space in number of integer to reserve per solution for the int solutions
     * @param stringSolutionSize
     *     space in number of integer to reserve per solution for the string solutions
     * @param booleanSolutionSize
     *     space in number of boolean to reserve per solution for the boolean solutions
     * @param floatSolutionSize
     *     space in number of float to reserve per solution for the float solutions
     * @param stringSetSolutionSize
     *     space in number of string set to reserve per solution for the string set solutions
     * @param localDateSolutionSize
     *     space in number of local date to reserve per solution for the local date solutions
     * @param timeSolutionSize
     *     space in number of time to reserve per solution for the time solutions
     * @param timestampSolutionSize
     *     space in number of timestamp to reserve per solution for the timestamp solutions
     * @param timeWithTimezoneSolutionSize
     *     space in number of local date to reserve per solution for the time with timezone solutions
     * @param timestampWithTimezoneSolutionSize
     *     space in number of timestamp to reserve per solution for the timestamp with timezone solutions
     * @param point2DSolutionSize
     *     space in number of 2D points to reserve per solution for the 2D points set solutions
     */
    public void initialize(long recordPerSegment, int nodeSolutionSize, int edgeSolutionSize, int pathSolutionSize,
            int longSolutionSize, int doubleSolutionSize, int intSolutionSize, int stringSolutionSize,
            int booleanSolutionSize, int floatSolutionSize, int stringSetSolutionSize, int localDateSolutionSize,
            int timeSolutionSize, int timestampSolutionSize, int timeWithTimezoneSolutionSize,
            int timestampWithTimezoneSolutionSize, int point2DSolutionSize) {
        // The sizes are stored first, because both clean() and later createSolutionBlock calls
        // read these fields when reinitializing blocks.
        this.recordPerSegment = recordPerSegment;
        this.nodeSolutionSize = nodeSolutionSize;
        this.edgeSolutionSize = edgeSolutionSize;
        this.pathSolutionSize = pathSolutionSize;
        this.longSolutionSize = longSolutionSize;
        this.doubleSolutionSize = doubleSolutionSize;
        this.intSolutionSize = intSolutionSize;
        this.floatSolutionSize = floatSolutionSize;
        this.booleanSolutionSize = booleanSolutionSize;
        this.stringSolutionSize = stringSolutionSize;
        this.stringSetSolutionSize = stringSetSolutionSize;
        this.localDateSolutionSize = localDateSolutionSize;
        this.timeSolutionSize = timeSolutionSize;
        this.timestampSolutionSize = timestampSolutionSize;
        this.timeWithTimezoneSolutionSize = timeWithTimezoneSolutionSize;
        this.timestampWithTimezoneSolutionSize = timestampWithTimezoneSolutionSize;
        this.point2DSolutionSize = point2DSolutionSize;

        // Live blocks are resized to the new column sizes and then cleaned into the cache, so any
        // reused block already matches the new layout. recordPerSegment is not passed here;
        // createSolutionBlock reapplies it when the block is taken from the cache.
        solutionBlocks.values()
                .forEach(
                        b -> b.initialize(nodeSolutionSize,
                                edgeSolutionSize,
                                pathSolutionSize,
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
                                point2DSolutionSize
                        ));
        // After this call the set holds no active blocks. Every block previously in use is in
        // cachedSolutionBlocks.
        clean();
    }

    /**
     * Clean the solution blocks by calling {@link SolutionBlock#clean()} on each of solution blocks, caches them for
     * reuse and empties this solution set.
     */
    public void clean() {
        // Each block is cached under its own signature. A block already cached under the same
        // signature is closed by cacheSolutionBlock, so at most one block per signature is kept.
        solutionBlocks.values().forEach(b -> {
            b.clean();
            cacheSolutionBlock(b.getSignature(), b);
        });
        // The map is cleared after iterating, because clearing during forEach would disturb the
        // iteration.
        solutionBlocks.clear();
    }

    @Override
    public void close() {
        // Both the active and the cached blocks are closed. A block can sit in only one map at a
        // time along these paths, so none is closed twice by this call.
        AutoCloseableHelper.closeAll(solutionBlocks.values(), cachedSolutionBlocks.values());
    }

    /**
     * This returns the live map, not a copy. clone() relies on that to insert blocks directly, and
     * callers that modify it bypass caching.
     */
    public Map<SolutionBlockSignature, SolutionBlock> getSolutionBlocks() {
        return solutionBlocks;
    }

    /**
     * Create a {@link SolutionBlock} with the specified globalization state and signature parameters.
     * The size of this solution block has also the size of this solution set.
     * This method must only be used internally to create a new solution block. This solution block must then be
     * registered in this solution set by calling {@link #getOrCreateSolutionBlock(SolutionBlockSignature)} or a variant
     * of this method.
     *
     * @param globalized
     *     whether this solution block is to be globalized or not
     * @param signature
     *     the solution block signature
     * @return the created solution block
     */
    public SolutionBlock createSolutionBlock(boolean globalized, SolutionBlockSignature signature) {

        // Reuse a cleaned SolutionBlock instead to create a new one.
        SolutionBlock cachedBlock = cachedSolutionBlocks.remove(signature);
        // A cached block keeps its original globalized flag. The globalized argument is only used
        // when a new block is built.
        if (cachedBlock != null) {

            // The SolutionBlock columns have to be resize to ensure the column types match the current sizes.
            cachedBlock.initialize(recordPerSegment,
                    nodeSolutionSize,
                    edgeSolutionSize,
                    pathSolutionSize,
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
                    point2DSolutionSize
            );

            return cachedBlock;
        }

        // The new block takes its tables from the signature, so the signature identifies the
        // layout that callers look up later.
        return new SolutionBlock(subgraphMatchContext,
                globalized,
                signature.getVertexTables(),
                signature.getEdgeTables(),
                recordPerSegment,
                nodeSolutionSize,
                edgeSolutionSize,
                pathSolutionSize,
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
                point2DSolutionSize
        );
    }

    /**
     * Returns the {@link SolutionBlock} identified by the specified solution block signature if any, {@code null} else.
     *
     * @param signature
     *     the solution block signature
     * @return the {@link SolutionBlock} identified by the specified solution block signature or {@code null}.
     */
    public SolutionBlock getSolutionBlock(SolutionBlockSignature signature) {
        return solutionBlocks.get(signature);
    }

    /**
     * Returns the {@link SolutionBlock} with the specified parameters if exists. If it does not, a new one is created,
     * added to
     * the current solution set and returned. The globalized value is checked only if None was found and a new
     * solution block is created.
     *
     * @param signature
     *     signature which must uniquely defined within the solution set
     * @param globalized
     *     the globalization state of the solution block
     * @return the block registered in the solution set
     */
    public SolutionBlock getOrCreateSolutionBlock(SolutionBlockSignature signature, boolean globalized) {
        SolutionBlock block = getSolutionBlock(signature);
        // On a hit, the globalized argument is ignored, so the existing block may differ in
        // globalization from what was requested.
        if (block == null) {
            block = createSolutionBlock(globalized, signature);
            solutionBlocks.put(signature, block);
        }
        return block;
    }

    /**
     * Convenience method ({@link #getOrCreateSolutionBlock(SolutionBlockSignature, boolean)}) to get or create a
     * private {@link SolutionBlock}  with the specified parameters.
     *
     * @param signature
     *     the block query table signature
     * @return the block registered in the solution set
     */
    public SolutionBlock getOrCreateSolutionBlock(SolutionBlockSignature signature) {
        return getOrCreateSolutionBlock(signature, false);
    }

    /**
     * Convenience method ({@link #getOrCreateSolutionBlock(SolutionBlockSignature, boolean)}) to get or create a
     * sharable (globalized)
     * {@link SolutionBlock}  with the specified parameters.
     *
     * @param signature
     *     the block query table signature
     * @return the block registered in the solution set
     */
    public SolutionBlock getOrCreateGlobalizedSolutionBlock(SolutionBlockSignature signature) {
        return getOrCreateSolutionBlock(signature, true);
    }

    /**
     * Removes the solution block with the specified signature and closes it, or caches it for reuse when in a sub
     * query.
     *
     * @param signature
     *     the signature of the solution block to be removed (and closed)
     */
    public void removeAndCloseBlock(SolutionBlockSignature signature) {

        // The default behaviour is to globally close the solution block.
        if (!subgraphMatchContext.isSubQuery()) {
            // closeAll receives null when the signature is absent. That case is only guarded
            // explicitly in the sub-query branch.
            AutoCloseableHelper.closeAll(solutionBlocks.remove(signature));
        } else {

            // In sub queries, the removed block is kept for reuse instead of being closed.
            SolutionBlock block = solutionBlocks.remove(signature);
            // Removing an unknown signature is a no-op in a sub query.
            if (block != null) {

                cacheSolutionBlock(signature, block);
            }
        }
    }

    /**
     * Cache a SolutionBlock for reuse.
     */
    private void cacheSolutionBlock(SolutionBlockSignature solutionBlockSignature, SolutionBlock solutionBlock) {

        SolutionBlock existingSolutionBlock = cachedSolutionBlocks.get(solutionBlockSignature);
        // The identity check avoids closing the very block being cached again, for example when a
        // cleaned block returns under the same signature.
        if (existingSolutionBlock != null && existingSolutionBlock != solutionBlock) {
            // Close the overwritten SolutionBlock
            existingSolutionBlock.close();
        }

        // Cache the current SolutionBlock
        cachedSolutionBlocks.put(solutionBlockSignature, solutionBlock);
    }

    /**
     * Removes the specified solution block if its solution count is 0.
     *
     * @param solutionBlock
     *     the solution block to be removed
     */
    public void removeBlockIfEmpty(SolutionBlock solutionBlock) {
        // Only the count is checked. A block with zero solutions is removed even if it still holds
        // path data.
        if (solutionBlock.getSolutionCount() == 0) {
            removeAndCloseBlock(solutionBlock.getSignature());
        }
    }

    /**
     * Removes all empty (solution count reaches 0) blocks from the current solution set.
     * The removed blocks are closed {@link #removeAndCloseBlock(SolutionBlockSignature)}.
     */
    public void removeEmptyBlocks() {
        // Empty blocks are collected first, because removeAndCloseBlock changes solutionBlocks and
        // would break a stream still running over its values.
        Collection<SolutionBlock> blocksToRemove = solutionBlocks.values()
                .stream()
                .filter(block -> block.getSolutionCount() == 0)
                .collect(Collectors.toList());
        blocksToRemove.forEach(blockToRemove -> removeAndCloseBlock(blockToRemove.getSignature()));
    }

    /**
     * Returns {@code true} if there is at least one solution, {@code false} else.
     */
    public boolean hasAnySolution() {
        // This returns on the first non-empty block instead of summing all counts as
        // getSolutionCount does.
        for (SolutionBlock solutionBlock : solutionBlocks.values()) {
            if (solutionBlock.getSolutionCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of solutions in the solution set. Basically calculates the sum of all solutions in all the hosted
     * solution blocks.
     */
    public long getSolutionCount() {
        // Summed as long, so the total can exceed the int range.
        return solutionBlocks.values().stream().mapToLong(SolutionBlock::getSolutionCount).sum();
    }

    /**
     * Globalizes the solution block contained in this solution set.
     * A new globalized solution block is created and all solutions records are copied into this one.
     * The vertex/edge tables are erased from the signature of the new block. All current solution blocks are cleaned
     * and removed from this solution set.
     *
     * @return the new globalized solution block
     */
    public SolutionBlock globalize() {
        List<Triple<SolutionBlock, Long, Long>> solutionBlockStartTriples = new ArrayList<>();

        long solutionStart = 0;
        long totalPathsVertexSize = 0;
        long totalPathsEdgeSize = 0;

        // build per solution block the start indices of its solutions and paths
        for (SolutionBlock solutionBlock : solutionBlocks.values()) {
            // Each block's path writes start at the larger of the running vertex and edge path
            // totals, so one offset serves both path arrays. Paths store their vertices and edges
            // in step, or only one of the two kinds, so the offsets stay within the per-kind
            // totals passed to resize.
            solutionBlockStartTriples.add(Triple
                    .of(solutionBlock, solutionStart, Math.max(totalPathsVertexSize, totalPathsEdgeSize)));
            // Blocks are laid out back to back in iteration order of the LinkedHashMap. Example:
            // counts 5, 0 and 3 give solution starts 0, 5 and 5, for 8 solutions in total.
            solutionStart += solutionBlock.getSolutionCount();
            totalPathsVertexSize += solutionBlock.getTotalPathsVertexSize();
            totalPathsEdgeSize += solutionBlock.getTotalPathsEdgeSize();
        }

        // Arrays.asList over a fresh array gives a fixed-size list filled with nulls, one slot per
        // node column. The erased signature has no concrete tables, so blocks from different
        // tables can be merged into one.
        List<GmVertexTable> erasedVertexTables = Arrays.asList(new GmVertexTable[nodeSolutionSize]);
        List<GmEdgeTable> erasedEdgeTables = Arrays.asList(new GmEdgeTable[edgeSolutionSize]);

        // Create a new globalized solution block
        SolutionBlock globalizedBlock = new SolutionBlock(subgraphMatchContext,
                true,
                erasedVertexTables,
                erasedEdgeTables,
                recordPerSegment,
                nodeSolutionSize,
                edgeSolutionSize,
                pathSolutionSize,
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
                point2DSolutionSize
        );
        // The block is sized to the exact totals before the parallel copy. The workers write at
        // precomputed offsets and never grow the block, so this resize has to come first.
        globalizedBlock.resize(solutionStart, totalPathsVertexSize, totalPathsEdgeSize);

        // This must run before clean(). clean() resets the source blocks and moves them to the
        // cache, after which their solution counts and contents cannot be copied.
        writeAllRecordsIntoGlobalizedBlock(solutionBlockStartTriples, globalizedBlock);

        // The source blocks are cleaned and cached, not closed, so a later createSolutionBlock
        // with a matching signature can reuse their memory.
        clean();

        SolutionBlockSignature erasedSignature = new SolutionBlockSignature(erasedVertexTables, erasedEdgeTables);

        // Register the new solution block using the erased signature
        solutionBlocks.put(erasedSignature, globalizedBlock);

        // Return the new globalized solution block.
        return globalizedBlock;
    }

    private void writeAllRecordsIntoGlobalizedBlock(List<Triple<SolutionBlock, Long, Long>> solutionBlockStartTriples,
            SolutionBlock globalizedBlock) {
        // There is one iteration per source block, and the index matches the position in
        // solutionBlockStartTriples. This relies on solutionBlocks not changing between building
        // the triples and this call. Each block writes its own disjoint destination range, so
        // workers need no locking between them.
        Parallel.foreach(new ThreadPool.ForEachInt(0, solutionBlocks.size(), 1) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                for (int i = from; i < to; i++) {
                    Triple<SolutionBlock, Long, Long> solutionBlockStartTriple = solutionBlockStartTriples.get(i);
                    SolutionBlock inSolutionBlock = solutionBlockStartTriple.getLeft();
                    long startDest = solutionBlockStartTriple.getMiddle();
                    long startPath = solutionBlockStartTriple.getRight();
                    // Source solution i lands at startDest + i in the globalized block. startPath
                    // is passed so path data is shifted past the paths of earlier blocks.
                    for (long srcSol = 0; srcSol < inSolutionBlock.getSolutionCount(); srcSol++) {
                        long destSol = srcSol + startDest;
                        inSolutionBlock.copySolution(globalizedBlock, srcSol, destSol, startPath);
                    }

                    // Cancellation is checked after each block's copy. Stopping here leaves the
                    // globalized block partly filled; the InterruptedException ends the parallel
                    // loop.
                    if (subgraphMatchContext.isCancelled()) {
                        throw new InterruptedException();
                    }

                    // store the global indices of the block's vertex and edge tables in the globalized block
                    if (!inSolutionBlock.isGlobalized) {
                        // The table-id columns exist only when the globalized block allocated
                        // them. A null here means there is nothing to record.
                        if (globalizedBlock.getVertexTableSolutions() != null) {
                            List<GmVertexTable> vertexTables = inSolutionBlock.getVertexTables();
                            // The mapping is computed once per block, because every solution in a
                            // block shares that block's tables.
                            int[] mappedVertexTables = new int[vertexTables.size()];
                            for (int v = 0; v < mappedVertexTables.length; v++) {
                                mappedVertexTables[v] = subgraphMatchContext.getVertexTableIndex(vertexTables.get(v));
                            }
                            for (long srcSol = 0; srcSol < inSolutionBlock.getSolutionCount(); srcSol++) {
                                for (int v = 0; v < mappedVertexTables.length; v++) {
                                    globalizedBlock.setVertexTableIdSolution(srcSol + startDest, v, mappedVertexTables[v]);
                                }
                            }
                        }
                        if (globalizedBlock.getEdgeTableSolutions() != null) {
                            List<GmEdgeTable> edgeTables = inSolutionBlock.getEdgeTables();
                            int[] mappedEdgeTables = new int[edgeTables.size()];
                            for (int e = 0; e < mappedEdgeTables.length; e++) {
                                mappedEdgeTables[e] = subgraphMatchContext.getEdgeTableIndex(edgeTables.get(e));
                            }
                            for (long srcSol = 0; srcSol < inSolutionBlock.getSolutionCount(); srcSol++) {
                                for (int e = 0; e < mappedEdgeTables.length; e++) {
                                    globalizedBlock.setEdgeTableIdSolution(srcSol + startDest, e, mappedEdgeTables[e]);
                                }
                            }
                        }
                    }

                    // stop if the job has been cancelled
                    if (subgraphMatchContext.isCancelled()) {
                        throw new InterruptedException();
                    }
                }
            }
        });
    }

    public SubgraphMatchContext getSubgraphMatchContext() {
        return subgraphMatchContext;
    }

    public int getNodeSolutionSize() {
        return nodeSolutionSize;
    }

    public int getEdgeSolutionSize() {
        return edgeSolutionSize;
    }

    public int getPathSolutionSize() {
        return pathSolutionSize;
    }

    public int getLongSolutionSize() {
        return longSolutionSize;
    }

    public int getDoubleSolutionSize() {
        return doubleSolutionSize;
    }

    public int getIntSolutionSize() {
        return intSolutionSize;
    }

    public int getStringSolutionSize() {
        return stringSolutionSize;
    }

    public int getBooleanSolutionSize() {
        return booleanSolutionSize;
    }

    public int getFloatSolutionSize() {
        return floatSolutionSize;
    }

    public int getStringSetSolutionSize() {
        return stringSetSolutionSize;
    }

    public int getLocalDateSolutionSize() {
        return localDateSolutionSize;
    }

    public int getTimeSolutionSize() {
        return timeSolutionSize;
    }

    public int getTimestampSolutionSize() {
        return timestampSolutionSize;
    }

    public int getTimeWithTimezoneSolutionSize() {
        return timeWithTimezoneSolutionSize;
    }

    public int getTimestampWithTimezoneSolutionSize() {
        return timestampWithTimezoneSolutionSize;
    }

    public int getPoint2DSolutionSize() {
        return point2DSolutionSize;
    }

    @Override
    public SolutionSet clone() {
        // The cache is not copied; the clone starts with an empty one.
        SolutionSet newSolutionSet = new SolutionSet(subgraphMatchContext,
                recordPerSegment,
                nodeSolutionSize,
                edgeSolutionSize,
                pathSolutionSize,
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
                point2DSolutionSize
        );

        Map<SolutionBlockSignature, SolutionBlock> newSolutionBlocks = newSolutionSet.getSolutionBlocks();

        for (SolutionBlock solutionBlock : solutionBlocks.values()) {
            // Each block is cloned and keyed by the clone's own signature, so the new set shares
            // no block instances with this one.
            SolutionBlock newSolutionBlock = solutionBlock.clone();
            newSolutionBlocks.put(newSolutionBlock.getSignature(), newSolutionBlock);
        }

        return newSolutionSet;
    }

    /**
     * Resets every solution block of this solution set.
     */
    public void reset() {
        // Only active blocks are reset; cached blocks are left as they are.
        for (SolutionBlock solutionBlock : solutionBlocks.values()) {
            solutionBlock.reset();
        }
    }
}
