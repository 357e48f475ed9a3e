package oracle.pgx.runtime.subgraphmatch.ordering;

import oracle.pgx.runtime.subgraphmatch.ComparatorOverSolutionBlocks;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.sorting.LongArraySorter;

public class OrderBySortingHelpers {

  /**
   * Does a parallel merge sort of the solution blocks and constructs a new out
   * solution block based on the sorting order and the offset.
   *
   * @param inSolutionBlock to order and where we copy the ordered solutions from.
   * @param outSolutionBlock to fill. Should be an empty solution block copy of the inSolutionBlock.
   * @param comparator custom Long comparator that will sort the solution block.
   * @param indexArray array storing the index of each solution.
   * @param distinct to indicate if the solution blocks should be distinct or not.
   */
  public static void parallelMergeSorting(
      SolutionBlock inSolutionBlock,
      SolutionBlock outSolutionBlock,
      ComparatorOverSolutionBlocks comparator,
      LongArray indexArray,
      boolean distinct) {
    long numInSolutions = inSolutionBlock.getSolutionCount();

    // Uses the full solution count as the limit and 0 as the offset, so every solution is copied.
    parallelMergeSorting(inSolutionBlock, outSolutionBlock, comparator, indexArray, numInSolutions, 0L, distinct);
  }

  /**
   * Does a parallel merge sort of the solution blocks and constructs a new out
   * solution block based on the sorted order, the limit and the offset.
   *
   * @param inSolutionBlock to order and where we copy the ordered solutions from.
   * @param outSolutionBlock to fill. Should be an empty solution block copy of the inSolutionBlock.
   * @param comparator custom Long comparator that will sort the solution block.
   * @param indexArray array storing the index of each solution.
   * @param limit the number of elements after the offset
   * @param offset the number of elements to jump
   * @param distinct to indicate if the solution blocks should be distinct or not.
   */
  public static void parallelMergeSorting(
      SolutionBlock inSolutionBlock,
      SolutionBlock outSolutionBlock,
      ComparatorOverSolutionBlocks comparator,
      LongArray indexArray,
      long limit,
      long offset,
      boolean distinct) {
    // Only the first getSolutionCount entries are sorted. Entries must hold solution indexes
    // beforehand.
    LongArraySorter.parallelMergeSort(indexArray, 0L, inSolutionBlock.getSolutionCount(), comparator::compare);
    OrderByCopyHelpers.createSortedOutSolutionBlock(inSolutionBlock, outSolutionBlock, comparator, indexArray, limit, offset, distinct);
  }

  /**
   * Does a bottom k priority queue in order to copy the solution blocks and constructs a new out
   * solution block based on the sorted order, the limit and the offset.
   *
   * @param inSolutionBlock to order and where we copy the ordered solutions from.
   * @param outSolutionBlock to fill. Should be an empty solution block copy of the inSolutionBlock.
   * @param comparator custom Long comparator that will sort the solution block.
   * @param realLimit the number of elements after the offset
   * @param offset the number of elements to jump
   */
  public static void priorityQueueSorting(
      SolutionBlock inSolutionBlock,
      SolutionBlock outSolutionBlock,
      ComparatorOverSolutionBlocks comparator,
      long realLimit,
      long offset) {
    // Keeps offset+limit candidates, because the skipped rows must also be ranked before the
    // offset can be applied. The cast to int truncates sums beyond the int range. A sum below 1 is
    // rejected by the queue.
    long priorityQuerySize = realLimit + offset;
    BottomKPriorityQueue<Long> pq = new BottomKPriorityQueue<>((int) priorityQuerySize, comparator);
    long numInSolutions = inSolutionBlock.getSolutionCount();
    for (long i = 0; i < numInSolutions; i++) {
      // The bottom-k queue keeps the greatest elements under the comparator. The comparator's
      // direction therefore decides which rows survive.
      pq.add(i);
    }
    outSolutionBlock.resize(realLimit, inSolutionBlock.getTotalPathsVertexSize(), inSolutionBlock.getTotalPathsEdgeSize());
    try (LongArray indexArray = DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(pq.size())) {
      // Polling returns the smallest kept element first, so the array is filled from the end. This
      // leaves the greatest element at index 0.
      long idx = pq.size() - 1;
      while (!pq.isEmpty()) {
        long i = pq.poll();
        indexArray.set(idx, i);
        idx--;
      }
      // If fewer than offset+realLimit solutions exist, the copy range goes past the filled array.
      // Callers are expected to pass realLimit already capped to the available rows.
      OrderByCopyHelpers.copyTuples(inSolutionBlock, outSolutionBlock, indexArray, realLimit, offset);
    }
  }
}
