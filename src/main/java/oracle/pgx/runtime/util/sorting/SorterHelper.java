package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;
import it.unimi.dsi.fastutil.ints.IntComparator;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Helper class to handle different types of data structures in sorting.
 */
public final class SorterHelper {

  private SorterHelper() {
    // Empty
  }

  public interface SortContext {
    /**
     * Get the index value the sort will actually be done on
     *
     * @return an array with the integers to sort indices to be parallel permuted by the comparator which uses
     * these values to get all the data to sort
     */
    int[] getIndex();

    /**
     * Gets the comparator used by the sort
     *
     * @return Comparator to be used by a parallel/sequential sort implementation
     */
    IntComparator getComparator();

    /**
     * Saves a value for a specific index. Offset is needed because the comparator works with an ascending-by-position index
     * ignoring the value/key for each element, hence in case the index doesnt start at zero we have to save each value
     * in a consecutive position. For instance, if we want to sort nodes and obtain the degree for each we could have the
     * index going from 6 to 12 but the corresponding key will be in [0,6], if we want to sort on that value we have to map it
     * to the indexing the comparator works with. Hence, index 6 could be itemIndex 0 obtaining the corresponding key 0+6
     * and sort such value.
     *
     * @param itemIndex Index to save the value
     * @param key Long value to save on the specific index
     */
    void saveValueAt(int itemIndex, long key);

    /**
     * Update the value for the given real dataStructureIndex, e.g. node 8 -> index of key for node 8.
     *
     * @param dataStructureIndex Index to save the value
     * @param fromIndex index to load the new value from
     */
    void updateValueAt(long dataStructureIndex, int fromIndex);

  }

  public interface ParallelSortContext extends SortContext {

    /**
     * Get an aux array of indices to be used by parallel sort
     *
     * @return An array with a copy of the indices
     */
    int[] getIndexAux();
  }

  /**
   * Indirect sort of positions begin to end. index holds the offsets 0 to size-1 and is permuted
   * by the comparator over saved keys. Values are then rewritten in sorted order.
   */
  public static void parallelSort(final long begin, final long end,
      final ParallelSortContext context) {
    // Throws ArithmeticException if the range does not fit in an int.
    final int size = Math.toIntExact(end - begin);

    final int[] index = context.getIndex();
    final int[] indexAux = context.getIndexAux();

    Parallel.foreach(new ThreadPool.ForEachInt(size) {
      @LoopName("Init")
      @Override
      public void doSegment(int from, int to) {
        for (int i = from; i < to; i++) {
          index[i] = i;
          // Offset i holds key begin + i, so the comparator can work on a zero-based index. E.g.
          // begin 6 maps offset 0 to key 6.
          context.saveValueAt(i, begin + i);
        }
      }
    });

    // indexAux is the scratch space; only index holds the sorted permutation afterwards.
    ParallelSort.parallelSort(index, 0, size, indexAux, context.getComparator());

    Parallel.foreach(new ThreadPool.ForEachInt(size) {
      @LoopName("CopyBack")
      @Override
      public void doSegment(int from, int to) {
        for (int i = from; i < to; i++) {
          // Real position i + begin receives the value from offset index[i], the i-th element in
          // sorted order.
          context.updateValueAt(i + begin, index[i]);
        }
      }
    });
  }

  public static void sequentialSort(final IntArray array, final GenericComparator comparator) {
    sequentialSort(0, array.length(), IntArraySwapper.getSwapper(array), comparator);
  }

  public static void sequentialSort(final LongArray array, final GenericComparator comparator) {
    sequentialSort(0L, array.length(), LongArraySwapper.getSwapper(array), comparator);
  }

  public static void sequentialSort(final long begin, final long end, final BigSwapper swapper,
      final GenericComparator comparator) {
    GenericSorter.quickSort(swapper, begin, end, comparator);
  }

  public static void sequentialDualPivotQuicksort(final long begin, final long end,
      final ParallelSortContext context) {
    // Early quickReturn
    final int size = (int) (end - begin);
    // Ranges of zero or one element return without touching the context.
    if (size <= 1) {
      return;
    }

    final int[] index = context.getIndex();
    final int[] indexAux = context.getIndexAux();

    for (int i = 0; i < size; i++) {
      index[i] = i;
      context.saveValueAt(i, begin + i);
    }

    // Unlike ParallelSort above, this call receives size - 1 as the upper bound.
    DualPivotQuicksort.sort(index, 0, size - 1, indexAux, 0, size, context.getComparator());

    for (int j = 0; j < size; j++) {
      context.updateValueAt(j + begin, index[j]);
    }

  }
}
