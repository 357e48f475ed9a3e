/*
 * Sorts a range of a ShortArray in place by a ShortComparator. quickSort partitions three ways
 * around a pivot chosen by med3 and falls back to selectionSort for short ranges.
 * parallelMergeSort quick-sorts equal segments in parallel, then merges pairs of runs back and
 * forth between the array and an auxiliary array through merge until one run remains.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.shorts.ShortComparator;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.ShortArray;

/**
 * Sorting routines for {@link ShortArray}: selection sort, quick sort and parallel merge sort.
 */
public final class ShortArraySorter {

  private static final boolean SEQUENTIAL_SORT;

  static {
    SEQUENTIAL_SORT = false;
  }

  /**
   * Ranges shorter than SMALL are selection sorted. Ranges longer than MEDIUM use a pseudomedian
   * of nine as the pivot, and those in between use a median of three.
   */
  private static final long SMALL = 7;
  private static final long MEDIUM = 50;

  /**
   * Returns the index of the median, not its value; e.g. values 1, 3, 2 at a, b, c give ab < 0 and
   * bc > 0, then ac < 0, so c is returned.
   */
  private static long med3(final ShortArray x, final long a, final long b, final long c,
      final ShortComparator comp) {
    final short aValue = x.get(a);
    final short bValue = x.get(b);
    final short cValue = x.get(c);
    final int ab = comp.compare(aValue, bValue);
    final int ac = comp.compare(aValue, cValue);
    final int bc = comp.compare(bValue, cValue);
    return (ab < 0 ? bc < 0 ? b : ac < 0 ? c : a : bc > 0 ? b : ac > 0 ? c : a);
  }

  private static void swap(final ShortArray x, long a, long b) {
    final short t = x.get(a);
    x.set(a, x.get(b));
    x.set(b, t);
  }

  /**
   * Swaps the n-element blocks starting at a and b one element at a time; n of zero does nothing.
   */
  private static void vecSwap(final ShortArray x, long a, long b, final long n) {
    for (long i = 0; i < n; i++, a++, b++) {
      swap(x, a, b);
    }
  }

  /**
   * No more segments are created once a segment would hold at most this many elements.
   */
  private static final int MIN_MERGE_SEGMENT_SIZE = 65536;

  /**
   * Ranges shorter than this are quick-sorted directly, with no auxiliary array.
   */
  private static final long MERGE_SORT_SMALL = 2000;

  /** Merge two sorted ranges within an array into a preallocated temp array. Overwrites the temp array only.
   * leftBegin and rightBegin define the beginning of each range, rightBegin also defines the end of the first range.
   * rightEnd defines the end of the second range, tmpBegin defines the beginning of the temp array region that will be
   * overwritten
   */
  private static void merge(long leftBegin, long rightBegin, long rightEnd, long tmpBegin, ShortArray array,
      ShortArray tmp, ShortComparator comp) {
    long leftEnd = rightBegin;
    // On equal keys the right element is written first, because the test is strictly less than.
    while (leftBegin < leftEnd && rightBegin < rightEnd) {
      if (comp.compare(array.get(leftBegin), array.get(rightBegin)) < 0) {
        tmp.set(tmpBegin++, array.get(leftBegin++));
      } else {
        tmp.set(tmpBegin++, array.get(rightBegin++));
      }
    }
    // At most one of these two tail loops copies anything, since the loop above stops when either
    // run is used up.
    while (leftBegin < leftEnd) {
      tmp.set(tmpBegin++, array.get(leftBegin++));
    }
    while (rightBegin < rightEnd) {
      tmp.set(tmpBegin++, array.get(rightBegin++));
    }
  }

  private ShortArraySorter() {}

  //
  // Selection sort
  //

  public static void selectionSort(final ShortArray a, final long from, final long to,
      final ShortComparator comp) {
    // Each pass finds the minimum of [i, to) and swaps it into i; ranges of length 0 or 1 skip the
    // loop.
    for (long i = from; i < (to - 1); i++) {
      long m = i;
      for (long j = i + 1; j < to; j++) {
        if (comp.compare(a.get(j), a.get(m)) < 0) {
          m = j;
        }
      }

      if (m != i) {
        final short u = a.get(i);
        a.set(i, a.get(m));
        a.set(m, u);
      }
    }
  }


  /// Quick sort

  public static void quickSort(final ShortArray x, final long from, final long to,
      final ShortComparator comp) {
    // Selection sort on smallest arrays

    final long len = to - from;

    if (len < SMALL) {
      selectionSort(x, from, to, comp);
      return;
    }

    // Choose a partition element, v
    long m = from + len / 2; // Small arrays, middle element

    // A length of exactly SMALL keeps the middle element as the pivot.
    if (len > SMALL) {

      long l = from;
      long n = to - 1;

      if (len > MEDIUM) { // Big arrays, pseudomedian of 9
        // E.g. len 80 gives s 10: medians of three elements spaced 10 apart near the start, middle
        // and end are taken, then the median of those three.
        final long s = len / 8;
        l = med3(x, l, l + s, l + 2 * s, comp);
        m = med3(x, m - s, m, m + s, comp);
        n = med3(x, n - 2 * s, n - s, n, comp);
      }
      m = med3(x, l, m, n, comp); // Mid-size, med of 3
    }
    final short v = x.get(m);

    // Establish Invariant: v* (<v)* (>v)* v*
    long a = from;
    // a ends the left block equal to v, b scans from the left, c scans from the right, and d
    // starts the right block equal to v.
    long b = a;
    long c = to - 1;
    long d = c;

    while (true) {
      int comparison;
      while (b <= c && (comparison = comp.compare(x.get(b), v)) <= 0) {
        if (comparison == 0) {
          swap(x, a++, b);
        }
        b++;
      }

      while (c >= b && (comparison = comp.compare(x.get(c), v)) >= 0) {
        if (comparison == 0) {
          swap(x, c, d--);
        }
        c--;
      }

      if (b > c) {
        break;
      }

      // Here x[b] is greater than v and x[c] is smaller, so swapping them lets both scans go on.
      swap(x, b++, c--);
    }

    // Swap partition elements back to middle
    long n = to;
    // Each equal block is moved next to the middle by swapping only as many elements as the
    // shorter of that block and its neighbouring less or greater block.
    long s = Math.min(a - from, b - a);
    vecSwap(x, from, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwap(x, b, n - s, s);

    // Recursively sort non-partition-elements
    if ((s = b - a) > 1) {
      // b - a is the size of the less-than block, now at the front; d - c, the greater-than block
      // now at the end, is sorted next.
      quickSort(x, from, from + s, comp);
    }
    if ((s = d - c) > 1) {
      quickSort(x, n - s, n, comp);
    }
  }

  //
  // Parallel merge sort
  //

  public static void parallelMergeSort(final ShortArray array, final long from, final long to,
      final ShortComparator comp) {
    long size = to - from;
    if (size < MERGE_SORT_SMALL) {
      quickSort(array, from, to, comp);
      return;
    }

    // The auxiliary array has the full array length, not the range length, because merges write to
    // the same positions they read. try-with-resources closes it after sorting.
    try (final ShortArray auxArray = DataStructureFactoryUtils.getDataStructureFactory()
        .allocateShortArray(array.length(), Initialize.NO_INIT)) {
      parallelMergeSort(array, from, to, comp, auxArray);
    }
  }

  /**
   * arrayAux must be at least end long. The range ends sorted in array, because depth is a power
   * of four, so the number of halving merge phases is even and the last phase writes back into
   * array.
   */
  public static void parallelMergeSort(final ShortArray array, final long begin, final long end,
      final ShortComparator comp, ShortArray arrayAux) {
    final long size = end - begin;
    if (size < MERGE_SORT_SMALL) {
      quickSort(array, begin, end, comp);
      return;
    }

    final int numThreads = ThreadPool.get().getParallelism();

    int depth = 1;
    // E.g. with 8 threads and 1,000,000 elements, depth goes 1, 4, 16 and stops because 16 is not
    // below 8, so part is 62,500.
    while (depth < numThreads && size / depth > MIN_MERGE_SEGMENT_SIZE) {
      depth *= 4;
    }

    final int depthAux = depth;
    long part = size / depth;
    final long partAux = part;

    Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
      @LoopName("sortPhase")
      @Override
      public void doSegment(int from, int to) {
        for (int i = from; i < to; i++) {
          final long partBegin = begin + i * partAux;
          // The last segment also takes the remainder of size / depth.
          final long partEnd = (i + 1 == depthAux) ? end : (partBegin + partAux);
          quickSort(array, partBegin, partEnd, comp);
        }
      }
    });

    // merge alternately from the array into the auxiliary array and back
    boolean useOrigin = true;
    // Each phase halves the run count: task i merges runs 2i and 2i+1 of length part into one run
    // at the same offset in the other array.
    depth /= 2;
    long mergePhase = 0;
    while (depth > 0) {
      final long partAux2 = part;
      final int depthAux2 = depth;
      if (useOrigin) {
        Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
          @LoopName("useOrigin")
          @Override
          public void doSegment(int from, int to) {
            for (int i = from; i < to; i++) {
              final long partBegin = begin + 2 * i * partAux2;
              final long partMid = partBegin + partAux2;
              // The last pair runs to end, taking in the remainder held by the last segment.
              final long partEnd = (i + 1 == depthAux2) ? end : (partMid + partAux2);
              merge(partBegin, partMid, partEnd, begin + 2 * i * partAux2, array, arrayAux, comp);
            }
          }
        });
      } else {
        Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
          @LoopName("noOrigin")
          @Override
          public void doSegment(int from, int to) {
            for (int i = from; i < to; i++) {
              final long partBegin = begin + 2 * i * partAux2;
              final long partMid = partBegin + partAux2;
              final long partEnd = (i + 1 == depthAux2) ? end : (partMid + partAux2);
              merge(partBegin, partMid, partEnd, begin + 2 * i * partAux2, arrayAux, array, comp);
            }
          }
        });
      }
      depth /= 2;
      part *= 2;
      useOrigin = !useOrigin;
      ++mergePhase;
    }
  }
}
