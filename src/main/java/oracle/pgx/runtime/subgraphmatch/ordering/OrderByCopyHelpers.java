/*
 * Copies solutions from an input block to an output block in the order given by an array of sorted
 * solution indices, skipping offset entries and keeping at most limit. The distinct path first
 * gathers the sorted positions whose tuple differs from the one before, then copies through that
 * position list.
 */
package oracle.pgx.runtime.subgraphmatch.ordering;

import java.util.function.LongUnaryOperator;

import oracle.pgx.runtime.subgraphmatch.ComparatorOverSolutionBlocks;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.util.CopyHelpers;
import oracle.pgx.runtime.subgraphmatch.util.PositionsAggregator;
import oracle.pgx.runtime.util.arrays.LongArray;

class OrderByCopyHelpers {

  static void createSortedOutSolutionBlock(
      SolutionBlock inSolutionBlock,
      SolutionBlock outSolutionBlock,
      ComparatorOverSolutionBlocks comparator,
      LongArray sortedIndexArray,
      long limit,
      long offset,
      boolean distinct) {
    if (distinct){
      copyDistinctOrderByTuples(inSolutionBlock, outSolutionBlock, comparator, sortedIndexArray, limit, offset);

    } else {
      copyTuples(inSolutionBlock, outSolutionBlock, sortedIndexArray, limit, offset);
    }
  }

  static void copyTuples(
      SolutionBlock inSolutionBlock,
      SolutionBlock outSolutionBlock,
      LongArray sortedIndexArray,
      long limit,
      long offset) {
    // Sizes the output to exactly limit rows, while the distinct path first trims limit to the
    // tuples actually left.
    outSolutionBlock.resize(limit, inSolutionBlock.getTotalPathsVertexSize(),
        inSolutionBlock.getTotalPathsEdgeSize());
    copyTuples(inSolutionBlock, outSolutionBlock, sortedIndexArray, limit, offset, LongUnaryOperator.identity());
  }

  private static void copyDistinctOrderByTuples(
      SolutionBlock inSolutionBlock,
      SolutionBlock outSolutionBlock,
      ComparatorOverSolutionBlocks comparator,
      LongArray sortedIndexArray,
      long limit,
      long offset){
    try (PositionsAggregator positionsToCopy = CopyHelpers.getValidPositionsToCopy(inSolutionBlock, i -> isDistinctTuple(comparator, sortedIndexArray, i))) {
      long numberOfDistinctTuples = positionsToCopy.size();
      // For example, 10 distinct tuples with offset 3 and limit 20 leave 7, so realLimit is 7;
      // with offset 10 or more nothing is copied and the output is not resized.
      long numberOfAvailableTuples = numberOfDistinctTuples - offset;
      if (numberOfAvailableTuples > 0) {
        long realLimit = Math.min(numberOfAvailableTuples, limit);
        outSolutionBlock.resize(realLimit, inSolutionBlock.getTotalPathsVertexSize(), inSolutionBlock.getTotalPathsEdgeSize());
        copyTuples(inSolutionBlock, outSolutionBlock, sortedIndexArray, realLimit, offset, positionsToCopy::get);
      }
    }
  }

  private static void copyTuples(
      SolutionBlock inSolutionBlock,
      SolutionBlock outSolutionsSet,
      LongArray sortedIndexArray,
      long limit,
      long offset,
      LongUnaryOperator positionToCopyGetter) {
    // Position i, starting at offset, goes through the getter to an index into the sorted array
    // and lands in output row i - offset.
    CopyHelpers.copyTuples(inSolutionBlock, outSolutionsSet, offset, limit + offset,
        i -> sortedIndexArray.get(positionToCopyGetter.applyAsLong(i)),
        i -> i - offset);
  }

  private static boolean isDistinctTuple(ComparatorOverSolutionBlocks comparator, LongArray sortedIndexArray, long i) {
    // Duplicates only end up next to each other when the array was sorted with this same
    // comparator.
    return i == 0 || comparator.compare(sortedIndexArray.get(i - 1), sortedIndexArray.get(i)) != 0;
  }
}
