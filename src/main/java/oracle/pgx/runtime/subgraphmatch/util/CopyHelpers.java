/*
 * Finds which solutions of a solution block pass a check, and copies chosen solutions between
 * blocks, both in parallel. The search splits the solution range into one task per thread-pool
 * slot. Each task appends the indices that pass to its own list inside a PositionsAggregator, so
 * tasks share no list and the aggregator's joined view stays in ascending order. The check is a
 * filter node evaluated against a per-thread evaluation context, or else a position predicate;
 * with neither, every position is kept.
 */
package oracle.pgx.runtime.subgraphmatch.util;

import it.unimi.dsi.fastutil.longs.Long2BooleanFunction;

import java.util.function.LongUnaryOperator;
import java.util.function.Supplier;

import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

public class CopyHelpers {

  public static PositionsAggregator getValidPositionsToCopy(SolutionBlock inSolutionBlock, Long2BooleanFunction
      positionValidator) {
    return getValidPositionsToCopy(inSolutionBlock, positionValidator, null, null);
  }

  public static PositionsAggregator getValidPositionsToCopy(SolutionBlock inSolutionBlock,
      Supplier<EvaluationContextOverSolutionBlock> evaluationContextOverSupplier, FilterNode filterNode) {
    return getValidPositionsToCopy(inSolutionBlock, null, evaluationContextOverSupplier, filterNode);
  }

  private static PositionsAggregator getValidPositionsToCopy(SolutionBlock inSolutionBlock, Long2BooleanFunction positionValidator,
      final Supplier<EvaluationContextOverSolutionBlock> evaluationContextOverSupplier, FilterNode filterNode) {
    final DataStructureFactory dataStructureFactory =
        inSolutionBlock.getSubgraphMatchContext().getArrayFactory();
    final int numThreads = ThreadPool.get().getParallelism();
    final PositionsAggregator positionsAggregator = new PositionsAggregator(dataStructureFactory, numThreads);
    final long numSolutions = inSolutionBlock.getSolutionCount();
    // Integer division leaves the remainder to the last task: 10 solutions over 4 threads gives 2
    // per task, so tasks cover [0,2), [2,4), [4,6) and [6,10). With fewer solutions than threads
    // this is 0 and the last task takes them all.
    final long solutionsPerThread = numSolutions / numThreads;
    final long taskLen = 1L;
    final boolean useFilterNodeValidator = evaluationContextOverSupplier != null && filterNode != null;

    Parallel.foreach(new ThreadPool.ForEachLongWithState<EvaluationContextOverSolutionBlock>(0, numThreads, taskLen) {
      @Override
      public EvaluationContextOverSolutionBlock threadInit() {
        if (evaluationContextOverSupplier == null) {
          return null;
        }
        return evaluationContextOverSupplier.get();
      }

      @Override
      public void doSegment(
          long from, long to, EvaluationContextOverSolutionBlock evaluationContext) throws InterruptedException {
        assert to - from == 1;

        final long start = from * solutionsPerThread;
        final long end = numThreads == to ? numSolutions : start + solutionsPerThread;

        // each task is one thread slot and writes into its own positions list
        BigLongSegmentList positions = positionsAggregator.getList((int) from);
        for (long i = start; i < end; i++) {
          boolean valid = true;
          if (useFilterNodeValidator) {
            evaluationContext.setSolution(i);
            valid = filterNode.matches(evaluationContext);
          } else if (positionValidator != null) {
            valid = positionValidator.test(i);
          }
          if (valid) {
            positions.add(i);
          }
        }
      }
    });

    return positionsAggregator;
  }

  /**
   * Copies solution srcPositionGetter(i) of the input block into slot dstPositionGetter(i) of the
   * output block for each i in [from, to), with the range split across the thread pool.
   */
  public static void copyTuples(SolutionBlock inSolutionSet, SolutionBlock outSolutionsSet, long from, long to,
      LongUnaryOperator srcPositionGetter, LongUnaryOperator dstPositionGetter) {

    Parallel.foreach(new ThreadPool.ForEachLong(from, to, null) {
      @Override
      public void doSegment(long from, long to) throws InterruptedException {
        for (long i = from; i < to; i++) {
          inSolutionSet.copySolution(outSolutionsSet, srcPositionGetter.applyAsLong(i), dstPositionGetter.applyAsLong(i));
        }
      }
    });

  }

}
