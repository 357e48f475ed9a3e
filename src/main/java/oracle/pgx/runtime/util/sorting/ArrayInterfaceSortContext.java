/*
 * Sorts an int key array and a long mapping array together, in ascending or descending key order,
 * with a swapper built over both arrays and a comparator that reads only the keys. Callers get a
 * context from a static factory, call sortRange on the ranges to sort, and then close it. The
 * sequential variant runs a quick sort through the swapper. The parallel variant runs a merge sort
 * that copies key and mapping pairs between the caller's arrays and auxiliary arrays it allocates,
 * and it frees those arrays in close.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Sorting a data into a target/mapping column (ascending or descending order) For parallel sorting,
 * this method uses the parallel merge sort and will allocate an auxiliary array of the same type as
 * the data.
 */
public abstract class ArrayInterfaceSortContext implements AutoCloseable {

  /**
   * Both variants share these. They act directly on the caller's keys and mapping, so sorting
   * changes those arrays.
   */
  protected final BigSwapper swapper;
  protected final GenericComparator comparator;

  ArrayInterfaceSortContext(IntArray keys, LongArray mapping, boolean ascending) {
    this.swapper = IntArraySwapper.getSwapper(keys, mapping);
    this.comparator = IntArrayComparator.getComparator(keys, ascending);
  }

  public abstract void sortRange(long start, long end);

  @Override
  public void close() {
    // default implementation is no-op
  }

  /**
   * The short form sorts ascending. Capacity is the element count of each auxiliary array the
   * parallel variant allocates.
   */
  public static ArrayInterfaceSortContext createForParallelSorting(
      IntArray keys,
      LongArray mapping,
      long capacity) {
    return createForParallelSorting(keys, mapping, capacity, true);
  }

  /**
   * The short form sorts ascending and allocates nothing extra.
   */
  public static ArrayInterfaceSortContext createForSequentialSorting(
      IntArray keys,
      LongArray mapping) {
    return createForSequentialSorting(keys, mapping, true);
  }

  public static ArrayInterfaceSortContext createForParallelSorting(
      IntArray keys,
      LongArray mapping,
      long capacity,
      boolean ascending) {
    return new ArrayInterfaceSortContextParallel(keys, mapping, capacity, ascending);
  }

  public static ArrayInterfaceSortContext createForSequentialSorting(
      IntArray keys,
      LongArray mapping,
      boolean ascending) {
    return new ArrayInterfaceSortContextSequential(keys, mapping, ascending);
  }

  private static final class ArrayInterfaceSortContextSequential extends ArrayInterfaceSortContext {
    private ArrayInterfaceSortContextSequential(
        IntArray keys,
        LongArray mapping,
        boolean ascending) {
      super(keys, mapping, ascending);
    }

    @Override
    public void sortRange(long start, long end) {
      GenericSorter.quickSort(swapper, start, end, comparator);
    }
  }

  private static final class ArrayInterfaceSortContextParallel extends ArrayInterfaceSortContext {
    /**
     * These are allocated with NO_INIT, so their contents are undefined until a setter writes into
     * them.
     */
    private final IntArray auxKeys;
    private final LongArray auxMapping;
    private final GenericSorterContext parallelContext;

    private ArrayInterfaceSortContextParallel(
        IntArray keys,
        LongArray mapping,
        long capacity,
        boolean ascending) {
      super(keys, mapping, ascending);
      this.auxKeys =
          DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(capacity,
              Initialize.NO_INIT);
      this.auxMapping =
          DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(capacity,
              Initialize.NO_INIT);

      // There is one setter for each copy direction, and each moves a key together with its
      // mapping entry.
      GenericSorterContext.Setter fromOrigToAux =
          IntArraySetter.getSetter(keys, mapping, auxKeys, auxMapping);
      GenericSorterContext.Setter fromAuxToOrig =
          IntArraySetter.getSetter(auxKeys, auxMapping, keys, mapping);
      // This orders keys held in the auxiliary array, using the same ascending flag as the main
      // comparator.
      GenericComparator compAux = IntArrayComparator.getComparator(auxKeys, ascending);

      this.parallelContext =
          new GenericSorterContext(fromOrigToAux, fromAuxToOrig, swapper, comparator, compAux);
    }

    @Override
    public void sortRange(long start, long end) {
      GenericSorter.parallelMergeSort(parallelContext, start, end);
    }

    /**
     * This releases both auxiliary arrays. The sequential variant allocates none, so it keeps the
     * inherited no-op close.
     */
    @Override
    public void close() {
      AutoCloseableHelper.closeAll(new MemoryResource[] {auxKeys, auxMapping});
    }
  }
}
