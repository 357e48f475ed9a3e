/*
 * Sorts every solution handed to consume into one output block, with optional deduplication and no
 * offset or limit. consume counts the input solutions and allocates an index array of that size.
 * It builds a comparator over the input blocks and picks a single input block, globalizing several
 * into one. It then creates a matching output block and runs a parallel merge sort. Finally it
 * installs the output set and releases the comparator and index array before calling the base
 * consume; produce only delegates to the child.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.Collection;
import java.util.List;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.subgraphmatch.ordering.OrderByInfo;
import oracle.pgx.runtime.subgraphmatch.ordering.OrderByInitializationHelpers;
import oracle.pgx.runtime.subgraphmatch.ordering.OrderBySortingHelpers;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.util.arrays.LongArray;

public class OrderByOperator extends Operator {
    protected final List<OrderByInfo> unpreparedOrderByInfos;
    protected List<OrderByInfo> orderByInfos;
    protected final Operator child;
    protected final boolean distinct;

    public OrderByOperator(SubgraphMatchContext ctx, List<OrderByInfo> unpreparedOrderByInfos,
                           List<OrderByInfo> orderByInfos, Operator child, boolean distinct) {
        super(ctx);
        // A child is required because produce delegates straight to it.
        if (child == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("EMPTY_CHILD"));
        }
        this.child = child;
        this.unpreparedOrderByInfos = unpreparedOrderByInfos;
        this.orderByInfos = orderByInfos;
        this.distinct = distinct;
    }

    @Override
    public void produce() {
        child.produce();
    }

    @Override
    public void consume(PartialSolutions partialSolutions) {
        SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
        SolutionSet outSolutionsSet = partialSolutions.createOutSolutionsSet();

        int numInSolutionBlocks = inSolutionSet.getSolutionBlocks().size();
        // With no input blocks, the empty output set is installed and the method returns before
        // any index array or comparator is allocated.
        if (numInSolutionBlocks == 0) {
            partialSolutions.overrideInSolutions(outSolutionsSet);
            super.consume(partialSolutions);
            return;
        }

        Collection<SolutionBlock> inSolutionBlocks = inSolutionSet.getSolutionBlocks().values();
        // Total solutions across all blocks; this sets the length of the index array to sort.
        long numInSolutions = inSolutionBlocks.stream()
                .mapToLong(SolutionBlock::getSolutionCount)
                .sum();

        // allocate and initialize the index array
        LongArray indexArray = OrderByInitializationHelpers.allocateIndexArrayToSort(
                subMatchCtx.getArrayFactory(), numInSolutions);
        ComparatorOverSolutionBlocks comparator = new ComparatorOverSolutionBlocks(subMatchCtx, inSolutionBlocks,
                unpreparedOrderByInfos, orderByInfos, false);
        // sort the index array
        boolean shouldGlobalize = numInSolutionBlocks > 1;
        SolutionBlock inSolutionBlock = getInSolutionBlock(inSolutionSet, shouldGlobalize);
        // The output block reuses the input block's signature, so sorted solutions keep the same
        // layout.
        SolutionBlockSignature outputSignature = inSolutionBlock.getSignature();
        SolutionBlock outSolutionBlock = createOutSolutionBlock(outSolutionsSet, outputSignature, shouldGlobalize);
        // This overload takes no limit or offset, so every input solution is ordered; distinct
        // decides whether duplicates are dropped.
        OrderBySortingHelpers.parallelMergeSorting(inSolutionBlock, outSolutionBlock, comparator, indexArray, distinct);

        // An output block that received no solutions, such as from input blocks holding zero
        // solutions, is removed from the set.
        outSolutionsSet.removeBlockIfEmpty(outSolutionBlock);
        partialSolutions.overrideInSolutions(outSolutionsSet);

        AutoCloseableHelper.closeAll(comparator);
        // The index array is cast to MemoryResource so closeAll can release it. Both resources are
        // kept until the sorted output has been installed.
        AutoCloseableHelper.closeAll((MemoryResource) indexArray);
        super.consume(partialSolutions);
    }

    /**
     * Returns a globalized output block when the input was globalized, and a regular one
     * otherwise, so the output matches the input's form.
     */
    private SolutionBlock createOutSolutionBlock(SolutionSet outSolutionsSet, SolutionBlockSignature signature,
                                                 boolean shouldGlobalize) {
        SolutionBlock outSolutionBlock;
        if (shouldGlobalize) {
            outSolutionBlock = outSolutionsSet.getOrCreateGlobalizedSolutionBlock(signature);
        } else {
            outSolutionBlock = outSolutionsSet.getOrCreateSolutionBlock(signature);
        }
        return outSolutionBlock;
    }

    /**
     * Globalizes when there are several blocks; otherwise returns the only block as is.
     */
    private SolutionBlock getInSolutionBlock(SolutionSet inSolutionSet, boolean shouldGlobalize) {
        SolutionBlock inSolutionBlock;
        if (shouldGlobalize) {
            inSolutionBlock = inSolutionSet.globalize();
        } else {
            // there is only one solution block, process only it
            inSolutionBlock = inSolutionSet.getSolutionBlocks().values().iterator().next();
        }
        return inSolutionBlock;
    }
}
