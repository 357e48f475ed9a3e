/*
 * Trims the child's solutions to a window: produce() delegates to the child, and consume() walks
 * the in solution blocks in iteration order, skips the first offset solutions across blocks,
 * copies at most limit of the rest into matching out blocks, then replaces the in solutions with
 * the out set and passes it on.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.Iterator;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

/**
 * Operator for the limit and offset clause.
 *
 */
public class LimitAndOffsetOperator extends Operator {
  private final long limit;
  private final long offset;
  private final oracle.pgx.runtime.subgraphmatch.Operator child;

  public LimitAndOffsetOperator(SubgraphMatchContext ctx, long limit, long offset, oracle.pgx.runtime.subgraphmatch.Operator child) {
    super(ctx);
    if (child == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("EMPTY_CHILD"));
    }
    // Only limit is checked here; a limit of zero is accepted and gives an empty out set, because
    // the loop below never runs.
    if (limit < 0) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("EXPECTED_POSITIVE_VALUE", "limit"));
    }
    this.child = child;
    this.limit = limit;
    this.offset = offset;
  }

  @Override
  public void produce() {
    child.produce();
  }

  @Override
  public void consume(PartialSolutions partialSolutions) {
    SolutionSet inSolutionSet = partialSolutions.getInSolutionSet();
    partialSolutions.prepareSolutions();
    SolutionSet outSolutionSet = partialSolutions.createOutSolutionsSet();

    // offset is applied first, remaining solutions treated with limit
    long currentOffset = offset;
    long currentLimit = limit;
    Iterator<SolutionBlock> solutionBlockIterator = inSolutionSet.getSolutionBlocks().values().iterator();

    while (currentLimit > 0 && solutionBlockIterator.hasNext()) {
      final SolutionBlock inSolutionBlock = solutionBlockIterator.next();
      // Worked example with offset 5, limit 3 and blocks of 4 and 10 solutions: the first block
      // gives 4 - 5 = -1, so it is skipped and the offset drops to 1; the second gives 10 - 1 = 9,
      // so min(9, 3) = 3 solutions, in positions 1 to 3, are copied to out positions 0 to 2, and
      // the limit reaches 0.
      final long solutionCountBeforeLimit = inSolutionBlock.getSolutionCount() - currentOffset;

      if (solutionCountBeforeLimit > 0) {
        final long numSolutionsToKeep = (solutionCountBeforeLimit < currentLimit) ? solutionCountBeforeLimit : currentLimit;
        SolutionBlock outSolutionBlock = outSolutionSet
            .getOrCreateSolutionBlock(inSolutionBlock.getSignature(), inSolutionBlock.isGlobalized());
        outSolutionBlock.resize(numSolutionsToKeep, inSolutionBlock.getTotalPathsVertexSize(), inSolutionBlock.getTotalPathsEdgeSize());
        // Effectively final copy of the current offset for the anonymous segment task; it shadows
        // the offset field.
        final long offset = currentOffset;
        dispatch(new ForEachLongForSubgraphMatch(0, numSolutionsToKeep, subMatchCtx) {
          @Override
          public void doSegmentInternal(long from, long to) {
            for (long i = from; i < to; i += 1) {
              // copy and shift solution from inSolutionBlock by offset to outSolutionBlock
              inSolutionBlock.copySolution(outSolutionBlock, i + offset, i);
            }
          }
        });
        outSolutionSet.removeBlockIfEmpty(outSolutionBlock);
        currentLimit -= numSolutionsToKeep;
        currentOffset = 0;
      } else {
        currentOffset -= inSolutionBlock.getSolutionCount();
      }
    }

    partialSolutions.overrideInSolutions(outSolutionSet);
    super.consume(partialSolutions);
  }
}
