/*
 * Sorts the solutions handed to consume and keeps only the window chosen by offset and limit, then
 * passes the result on through Operator.consume. produce only delegates to the child. consume
 * merges several input blocks into one globalized block and sorts it. It uses either a
 * priority-queue sort or a parallel merge sort over an index array, and hands that sort the
 * computed window. The output set then replaces the input set before the base class sees it.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.Collection;
import java.util.List;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.subgraphmatch.ordering.OrderByInfo;
import oracle.pgx.runtime.subgraphmatch.ordering.OrderByInitializationHelpers;
import oracle.pgx.runtime.subgraphmatch.ordering.OrderBySortingHelpers;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.util.arrays.LongArray;

public class OrderByLimitOffsetOperator extends Operator {
    /**
     * 1 << 17 is 131072. In this class the choice of sort comes only from the usePriorityQueue
     * flag.
     */
    public static final int PRIORITY_QUEUE_THRESHOLD = 1 << 17;

    private final Operator child;
    /**
     * Both ordering lists are passed unchanged to ComparatorOverSolutionBlocks; this class never
     * reads their contents.
     */
    private final List<OrderByInfo> unpreparedOrderByInfos;
    private final List<OrderByInfo> orderByInfos;
    private final boolean distinct;
    private final long limit;
    private final long offset;
    private final boolean usePriorityQueue;

    public OrderByLimitOffsetOperator(SubgraphMatchContext ctx, List<OrderByInfo> unpreparedOrderByInfos,
                                      List<OrderByInfo> orderByInfos, long limit, long offset, Operator child,
                                      boolean distinct, boolean usePriorityQueue) {
        super(ctx);

        // A child is required because produce delegates straight to it.
        if (child == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("EMPTY_CHILD"));
        }

        this.child = child;
        this.distinct = distinct;
        this.unpreparedOrderByInfos = unpreparedOrderByInfos;
        this.orderByInfos = orderByInfos;
        this.limit = limit;
        this.offset = offset;
        this.usePriorityQueue = usePriorityQueue;
    }


    @Override
    public void produce() {
        child.produce();
    }

    @Override
    public void consume(PartialSolutions partialSolutions) {
        SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
        SolutionSet outSolutionSet = partialSolutions.createOutSolutionsSet();

        int numInSolutionBlocks = inSolutionSet.getSolutionBlocks().size();
        if (numInSolutionBlocks == 0) {
            // With no input blocks, the empty output set is installed so downstream sees no
            // solutions, and no sorting or allocation happens.
            partialSolutions.overrideInSolutions(outSolutionSet);
            super.consume(partialSolutions);
            return;
        }

        Collection<SolutionBlock> inSolutionBlocks = inSolutionSet.getSolutionBlocks().values();
        long numInSolutions = inSolutionBlocks.stream()
                .mapToLong(SolutionBlock::getSolutionCount)
                .sum();
        // Solutions left after skipping the offset. For example, 10 solutions with offset 3 leave
        // 7, and with offset 12 leave -2.
        long solutionCountBeforeLimit = numInSolutions - offset;
        // The smaller of the remaining count and limit. With 7 remaining and limit 5 this is 5;
        // with 2 remaining it is 2.
        long realLimit = (solutionCountBeforeLimit < limit) ? solutionCountBeforeLimit : limit;

        partialSolutions.prepareSolutions();

        // Several blocks are merged into one globalized block so that a single sort orders every
        // solution. The output block is then also created as globalized to match.
        boolean shouldGlobalize = numInSolutionBlocks > 1;
        SolutionBlock inSolutionBlock;
        if (shouldGlobalize) {
            inSolutionBlock = inSolutionSet.globalize();
        } else {
            inSolutionBlock = inSolutionSet.getSolutionBlocks().values().iterator().next();
        }

        SolutionBlock outSolutionBlock;
        if (shouldGlobalize) {
            outSolutionBlock = outSolutionSet.getOrCreateGlobalizedSolutionBlock(inSolutionBlock.getSignature());
        } else {
            outSolutionBlock = outSolutionSet.getOrCreateSolutionBlock(inSolutionBlock.getSignature());
        }

        ComparatorOverSolutionBlocks comparator = null;
        // When the window is empty (offset at or beyond the count, or limit not positive), no sort
        // runs and the output block stays empty.
        if (solutionCountBeforeLimit > 0 && realLimit > 0) {
            if (usePriorityQueue) {
                // The priority-queue path does not deduplicate, so it may only be chosen when
                // distinct is false.
                assert !distinct;
                comparator = new ComparatorOverSolutionBlocks(subMatchCtx, inSolutionBlocks, unpreparedOrderByInfos,
                        orderByInfos, true);
                OrderBySortingHelpers.priorityQueueSorting(inSolutionBlock, outSolutionBlock, comparator,
                        realLimit, offset);
            } else {
                comparator = new ComparatorOverSolutionBlocks(subMatchCtx, inSolutionBlocks, unpreparedOrderByInfos,
                        orderByInfos, false);

                // The index array is sized to all input solutions, not just the window. The
                // try-with-resources block releases it once the merge sort returns.
                try (LongArray indexArray = OrderByInitializationHelpers.allocateIndexArrayToSort(
                        subMatchCtx.getArrayFactory(),
                        numInSolutions)) {
                    OrderBySortingHelpers.parallelMergeSorting(inSolutionBlock, outSolutionBlock,
                            comparator, indexArray, realLimit, offset, distinct);
                }
            }
        }

        // Drops the output block if nothing was written to it, for example when the offset skipped
        // every solution.
        outSolutionSet.removeBlockIfEmpty(outSolutionBlock);
        partialSolutions.overrideInSolutions(outSolutionSet);

        AutoCloseableHelper.closeAll(comparator);
        super.consume(partialSolutions);
    }
}
