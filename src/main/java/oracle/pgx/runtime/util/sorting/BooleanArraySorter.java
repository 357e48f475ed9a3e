package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.booleans.BooleanComparator;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.Initialize;

/**
 * Sorter for boolean arrays based on a generic comparator object
 */
public final class BooleanArraySorter {

  private static final boolean SEQUENTIAL_SORT = false;

  /**
   * Suppresses default constructor, ensuring non-instantiability.
   */
  private BooleanArraySorter() {
  }

  /**
   * Sort a range in data array for ascending or descending order depending on comparator.
   *
   * @param a
   *          The data array with random access.
   * @param from
   *          The index of the first element of the segment to be sorted
   * @param to
   *          The index of the last element decreased by 1 of the segment to be sorted
   * @param comp
   *          comparator that is according to boolean values of the nodes' keys
   */
  public static void selectionSort(BooleanArray a, long from, long to, BooleanComparator comp) {
    // Range is half-open [from, to). With fewer than two elements the outer loop never runs.
    for (long i = from; i < to - 1; i++) {
      long m = i;
      for (long j = i + 1; j < to; j++) {
        if (comp.compare(a.get(j), a.get(m)) < 0) {
          m = j;
        }
      }

      // Swaps only when a smaller element was found, which saves writes to the array.
      if (m != i) {
        boolean u = a.get(i);
        a.set(i, a.get(m));
        a.set(m, u);
      }
    }
  }

  /**
   * Below 7 elements selection sort is used. At exactly 7 the middle element is the pivot, from 8
   * to 50 a median of three, above 50 a median of nine.
   */
  private static final long SMALL = 7;
  private static final long MEDIUM = 50;

  /**
   * Sort a range in data array for ascending or descending order depending on comparator.
   *
   * @param x
   *          The data array with random access.
   * @param from
   *          The index of the first element of the segment to be sorted
   * @param to
   *          The index of the last element decreased by 1 of the segment to be sorted
   * @param comp
   *          comparator that is according to boolean values of the nodes' keys
   */
  @SuppressWarnings("checkstyle:VariableDeclarationUsageDistance")
  public static void quickSort(BooleanArray x, long from, long to, BooleanComparator comp) {
    long len = to - from;
    // Selection sort on smallest arrays
    if (len < SMALL) {
      selectionSort(x, from, to, comp);
      return;
    }

    // Choose a partition element, v
    long m = from + len / 2; // Small arrays, middle element
    if (len > SMALL) {
      long lo = from;
      long n = to - 1;
      if (len > MEDIUM) { // Big arrays, pseudomedian of 9
        // Spacing for the median of nine. For len 80, s is 10, so samples lie 10 apart around each
        // of the three anchors.
        long s = len / 8;
        lo = med3(x, lo, lo + s, lo + 2 * s, comp);
        m = med3(x, m - s, m, m + s, comp);
        n = med3(x, n - 2 * s, n - s, n, comp);
      }
      m = med3(x, lo, m, n, comp); // Mid-size, med of 3
    }
    // The pivot value is copied, so the partition loop swapping elements does not change it.
    boolean v = x.get(m);

    // Establish Invariant: v* (<v)* (>v)* v*
    long a = from, b = a, c = to - 1, d = c;
    while (true) {
      int bComparison;
      while (b <= c && ((bComparison = comp.compare(x.get(b), v)) <= 0)) {
        if (bComparison == 0) {
          // Equal elements are parked at the left end and moved to the middle afterwards.
          swap(x, a++, b);
        }
        b++;
      }
      int cComparison;
      while (c >= b && ((cComparison = comp.compare(x.get(c), v)) >= 0)) {
        if (cComparison == 0) {
          // Equal elements are parked at the right end.
          swap(x, c, d--);
        }
        c--;
      }
      if (b > c) {
        break;
      }
      // Position b holds a value greater than v and c a value less, so swapping puts both on their
      // proper side.
      swap(x, b, c);
      b++;
      c--;
    }

    // Swap partition elements back to middle
    long n = to, s;
    // Moves the left block of equal values next to the less-than block. Only min(left equal block,
    // less-than block) elements need swapping.
    s = Math.min(a - from, b - a);
    vecSwap(x, from, b - s, s);
    // Same for the right equal block and the greater-than block.
    s = Math.min(d - c, n - d - 1);
    vecSwap(x, b, n - s, s);

    // Recursively sort non-partition-elements
    if ((s = b - a) > 1) {
      quickSort(x, from, from + s, comp);
    }
    if ((s = d - c) > 1) {
      quickSort(x, n - s, n, comp);
    }
  }

  /**
   * Returns the index of the median of the three indexed values.
   */
  private static long med3(BooleanArray x, long a, long b, long c, BooleanComparator comp) {
    boolean aValue = x.get(a);
    boolean bValue = x.get(b);
    boolean cValue = x.get(c);
    int ab = comp.compare(aValue, bValue);
    int ac = comp.compare(aValue, cValue);
    int bc = comp.compare(bValue, cValue);
    // Picks the middle of the three values under comp and returns its index, not the value.
    return (ab < 0 ? (bc < 0 ? b : ac < 0 ? c : a) : (bc > 0 ? b : ac > 0 ? c : a));
  }

  /**
   * Swaps x[a] with x[b].
   */
  private static void swap(BooleanArray x, long a, long b) {
    boolean t = x.get(a);
    x.set(a, x.get(b));
    x.set(b, t);
  }

  /**
   * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
   */
  private static void vecSwap(BooleanArray x, long a, long b, long n) {
    for (long i = 0; i < n; i++, a++, b++) {
      swap(x, a, b);
    }
  }

  // Minimum size of a segment to create a thread
  private static final int MIN_MERGE_SEGMENT_SIZE = 65536;
  // Minimum size of a segment to perform parallel merge sort
  private static final long MERGE_SORT_SMALL = 2000;

  /**
   * Sort a range in data array for ascending or descending order depending on the comparator, using
   * a parallel mergesort algorithm.
   *
   * @param array
   *          The data array with random access.
   * @param from
   *          The index of the first element of the segment to be sorted
   * @param to
   *          The index of the last element decreased by 1 of the segment to be sorted
   * @param comp
   *          comparator that is according to boolean values of the nodes' keys
   */
  public static void parallelMergeSort(BooleanArray array, long from, long to, BooleanComparator comp) {
    // Short ranges are quick-sorted directly without allocating an auxiliary array.
    if (to - from < MERGE_SORT_SMALL) {
      quickSort(array, from, to, comp);
      return;
    }

    // Sized to the whole array, not the range, because merges write at the same indices they read.
    // Try-with-resources frees it on every path.
    try (BooleanArray auxArray = DataStructureFactoryUtils.getDataStructureFactory().allocateBooleanArray(array.length(), Initialize.NO_INIT)) {
      parallelMergeSort(array, from, to, comp, auxArray);
    }
  }

  /**
   * Sort a range in data array for ascending or descending order depending on comparator.
   *
   * @param array
   *          The data array with random access.
   * @param begin
   *          The index of the first element of the segment to be sorted
   * @param end
   *          The index of the last element decreased by 1 of the segment to be sorted
   * @param comp
   *          comparator that is according to boolean values of the nodes' keys
   */
  public static void parallelMergeSort(BooleanArray array, long begin, long end,
      BooleanComparator comp, BooleanArray arrayAux) {
    long size = end - begin;

    if (size < MERGE_SORT_SMALL) {
      quickSort(array, begin, end, comp);
      return;
    }
    // Parallel merge sort

    // Compute segment sizes
    int numThreads = ThreadPool.get().getParallelism();
    // Growing by 4 keeps the partition count an even power of two, so the merge passes are even in
    // number and the last one writes back into array. With 8 threads and size 1,000,000, depth
    // goes 1, 4, 16, giving 4 merge passes.
    int depth = 1; // number of partitions
    while (depth < numThreads && (size / depth) > MIN_MERGE_SEGMENT_SIZE) {
      depth = depth * 4;
    }
    final int depthAux = depth;
    long part = size / depth;
    final long partAux = part;

    // Sort each partition
    Parallel.foreach(
        new ThreadPool.ForEachInt(0, depth, 1) {
          @LoopName("sortPhase")
          @Override
          public void doSegment(int from, int to) {
            for (int i = from; i < to; i++) {
              long partBegin = begin + i * partAux;
              // The last partition also takes the remainder when size is not divisible by depth.
              long partEnd = (i + 1 == depthAux ? end : partBegin + partAux);
              quickSort(array, partBegin, partEnd, comp);
            }
          }
        });

    // The first pass reads array and writes arrayAux. Each later pass reverses the direction.
    boolean useOrigin = true;
    depth = depth / 2;
    long mergePhase = 0;
    while (depth > 0) {

      final int depthAux2 = depth;
      final long partAux2 = part;

      if (useOrigin) {
        Parallel.foreach(
            new ThreadPool.ForEachInt(0, depth, 1) {
              @LoopName("useOrigin")
              @Override
              public void doSegment(int from, int to) {
                for (int i = from; i < to; i++) {
                  // Merges partitions 2i and 2i+1. The target offset equals partBegin, so each
                  // element keeps its index range in the other buffer.
                  long partBegin = begin + 2 * i * partAux2;
                  long partMid = partBegin + partAux2;
                  // The last pair ends at end so the remainder of the uneven last partition is
                  // included.
                  long partEnd = (i + 1 == depthAux2 ? end : partMid + partAux2);
                  merge(partBegin, partMid, partEnd, begin + 2 * i * partAux2, array, arrayAux, comp);
                }
              }
            });
      } else {
        Parallel.foreach(
            new ThreadPool.ForEachInt(0, depth, 1) {
              @LoopName("noOrigin")
              @Override
              public void doSegment(int from, int to) {
                for (int i = from; i < to; i++) {
                  long partBegin = begin + 2 * i * partAux2;
                  long partMid = partBegin + partAux2;
                  long partEnd = (i + 1 == depthAux2 ? end : partMid + partAux2);
                  merge(partBegin, partMid, partEnd, begin + 2 * i * partAux2, arrayAux, array, comp);
                }
              }
            });
      }

      // Prepare for next phase
      depth = depth / 2;
      // Merged runs are twice as long in the next pass.
      part = part * 2;
      useOrigin = !useOrigin;
      mergePhase++;
    }
  }

  private static void merge(long leftBegin, long rightBegin, long rightEnd, long tmpBegin,
      BooleanArray array, BooleanArray tmp, BooleanComparator comp) {
    long leftEnd = rightBegin;
    // Merge
    while (leftBegin < leftEnd && rightBegin < rightEnd) {
      // A tie takes the right element. Equal booleans cannot be told apart, so tie order has no
      // visible effect.
      if (comp.compare(array.get(leftBegin), array.get(rightBegin)) < 0) {
        tmp.set(tmpBegin++, array.get(leftBegin++));
      } else {
        tmp.set(tmpBegin++, array.get(rightBegin++));
      }
    }

    // Copy left over
    while (leftBegin < leftEnd) {
      tmp.set(tmpBegin++, array.get(leftBegin++));
    }
    while (rightBegin < rightEnd) {
      tmp.set(tmpBegin++, array.get(rightBegin++));
    }
  }

}
