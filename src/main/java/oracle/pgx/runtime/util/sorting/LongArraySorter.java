/*
 * Sorts ranges of a LongArray under a LongComparator, with the same two strategies as the int
 * version: a sequential three-way quicksort and a parallel merge sort. quickSort chooses a pivot
 * through med3, partitions with swap, gathers pivot-equal values with vecSwap and recurses,
 * dropping to selectionSort for tiny ranges. parallelMergeSort first quicksorts slices in
 * parallel, then merges pairs of neighbouring runs round by round, alternating between the input
 * and an auxiliary array of equal length.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.longs.LongComparator;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Sequential quicksort and parallel merge sort for ranges of a {@link LongArray}.
 */
public final class LongArraySorter {

  private static final boolean SEQUENTIAL_SORT = false;

  /**
   * SMALL is the length below which selection sort is used, and MEDIUM the length above which the
   * pivot comes from nine sampled positions instead of three.
   */
  private static final long SMALL = 7L;
  private static final long MEDIUM = 50L;

  /**
   * The slice count is multiplied by four only while size divided by it exceeds this bound, so
   * final slices can shrink to roughly a quarter of it.
   */
  private static final int MIN_MERGE_SEGMENT_SIZE = 64 * 1024;
  /**
   * Anything shorter is sorted in place by quickSort on the calling thread, and no auxiliary array
   * is allocated.
   */
  private static final long MERGE_SORT_SMALL = 2000L;

  /**
   * This class cannot be instantiated.
   */
  private LongArraySorter() {
  }

  /**
   * Sorts the specified range of elements according to the order induced by the specified comparator using selection
   * sort.
   *
   * @param a
   *          the elements to be sorted.
   * @param from
   *          the index of the first element (inclusive) to be sorted.
   * @param to
   *          the index of the last element (exclusive) to be sorted.
   * @param comp
   *          the comparator to determine the order of the generic data (negative, zero, positive).
   */

  @SuppressWarnings("checkstyle:MagicNumber")
  public static void selectionSort(final LongArray a, final long from, final long to,
      final LongComparator comp) {
    // Pass i selects the minimum of [i, to) and swaps it into i; a range of length 0 or 1 makes no
    // passes.
    for (long i = from; i < to - 1; i++) {
      long m = i;
      for (long j = i + 1; j < to; j++) {
        if (comp.compare(a.get(j), a.get(m)) < 0) {
          m = j;
        }
      }

      if (m != i) {
        final long u = a.get(i);
        a.set(i, a.get(m));
        a.set(m, u);
      }
    }
  }

  /**
   * Gives the position of the median of the three values; for values 2, 9, 4 at a, b, c, ab < 0
   * and bc > 0, then ac < 0, so c is returned.
   */
  @SuppressWarnings("checkstyle:all")
  private static long med3(final LongArray x, final long a, final long b, final long c,
      final LongComparator comp) {
    final long aValue = x.get(a);
    final long bValue = x.get(b);
    final long cValue = x.get(c);
    final int ab = comp.compare(aValue, bValue);
    final int ac = comp.compare(aValue, cValue);
    final int bc = comp.compare(bValue, cValue);
    return (ab < 0 ? (bc < 0 ? b : ac < 0 ? c : a) : (bc > 0 ? b : ac > 0 ? c : a));
  }

  @SuppressWarnings("checkstyle:all")
  private static void swap(final LongArray x, final long a, final long b) {
    final long t = x.get(a);
    x.set(a, x.get(b));
    x.set(b, t);
  }

  /**
   * Exchanges n consecutive pairs starting at a and at b, used to carry pivot-equal blocks from
   * the range ends to the middle.
   */
  @SuppressWarnings("checkstyle:all")
  private static void vecSwap(final LongArray x, long a, long b, final long n) {
    for (long i = 0; i < n; i++, a++, b++) {
      swap(x, a, b);
    }
  }

  public static void quickSort(final LongArray x, final long from, final long to,
      final LongComparator comp) {
    final long len = to - from;
    // Selection sort on smallest arrays
    @SuppressWarnings("checkstyle:all")
    long m = from + len / 2;
    if (len < SMALL) {
      selectionSort(x, from, to, comp);
      return;
    }

    // Choose a partition element, v
    if (len > SMALL) {
      // With len of 8 to MEDIUM, l and n stay at the range ends and the pivot is the median of the
      // first, middle and last values.
      long l = from;
      long n = to - 1;
      if (len > MEDIUM) {
        // For len 64, s is 8, so samples sit at from+0/8/16, from+24/32/40 and from+47/55/63, and
        // med3 of the three winners gives the pivot.
        final long s = len / 8;
        l = med3(x, l, l + s, l + 2 * s, comp);
        m = med3(x, m - s, m, m + s, comp);
        n = med3(x, n - 2 * s, n - s, n, comp);
      }
      m = med3(x, l, m, n, comp); // Mid-size, med of 3
    }
    // The pivot value is read once, because partition swaps may move the element at m.
    final long v = x.get(m);

    // Establish Invariant: v* (<v)* (>v)* v*
    long a = from;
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
      // Both scans halted on misplaced elements, a larger one at b and a smaller one at c, so
      // swapping them fixes both.
      swap(x, b++, c--);
    }

    final long end = to;

    // Swap partition elements back to middle
    @SuppressWarnings("checkstyle:all")
    long s = Math.min(a - from, b - a);
    vecSwap(x, from, b - s, s);
    s = Math.min(d - c, end - d - 1);
    vecSwap(x, b, end - s, s);

    // Recursively sort non-partition-elements
    if ((s = b - a) > 1) {
      quickSort(x, from, from + s, comp);
    }
    if ((s = d - c) > 1) {
      quickSort(x, end - s, end, comp);
    }
  }

  /**
   * Writes the merge of runs [leftBegin, rightBegin) and [rightBegin, rightEnd) from array into
   * tmp starting at tmpBegin; a tie takes the right run's element first, and leftovers from either
   * run are copied at the end.
   */
  private static void merge(final long leftBegin, final long rightBegin, final long rightEnd,
      final long tmpBegin,
      final LongArray array, final LongArray tmp,
      final LongComparator comp) {
    long l = leftBegin;
    long r = rightBegin;
    long t = tmpBegin;
    final long e = rightBegin;
    while (l < e && r < rightEnd) {
      if (comp.compare(array.get(l), array.get(r)) < 0) {
        tmp.set(t++, array.get(l++));
      } else {
        tmp.set(t++, array.get(r++));
      }
    }
    while (l < e) {
      tmp.set(t++, array.get(l++));
    }
    while (r < rightEnd) {
      tmp.set(t++, array.get(r++));
    }
  }

  public static void parallelMergeSort(final LongArray array, final long from, final long to,
      final LongComparator comp) {
    if (to - from < MERGE_SORT_SMALL) {
      quickSort(array, from, to, comp);
    } else {
      // The auxiliary array matches the full array length, because runs are written at their own
      // indices rather than from zero, and it is released when the try block ends.
      try (LongArray auxArray = DataStructureFactoryUtils.getDataStructureFactory()
          .allocateLongArray(array.length(), Initialize.NO_INIT)) {
        parallelMergeSort(array, from, to, comp, auxArray);
      }
    }
  }

  public static void parallelMergeSort(final LongArray array, final long begin, final long end,
      final LongComparator comp, final LongArray arrayAux) {
    final long size = end - begin;
    if (size < MERGE_SORT_SMALL) {
      quickSort(array, begin, end, comp);
      return;
    }

    final int numThreads = ThreadPool.get().getParallelism();
    // a power of four gives an even number of merge phases, so the result ends up in array
    int depth = 1;
    // With 4 threads and size 300,000, depth becomes 4 and stops since 4 is not below 4, giving
    // slices of 75,000 and two merge rounds that leave the result in array.
    while (depth < numThreads && (size / depth) > MIN_MERGE_SEGMENT_SIZE) {
      depth *= 4;
    }
    final int depthAux = depth;
    long part = size / depth;
    final long partAux = part;

    Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
      @Override
      @LoopName("sortPhase")
      public void doSegment(int from, int to1) {
        for (int i = from; i < to1; i++) {
          long partBegin = begin + i * partAux;
          // The final slice ends at end, absorbing the elements left over by the integer division
          // size / depth.
          long partEnd = i + 1 == depthAux ? end : partBegin + partAux;
          quickSort(array, partBegin, partEnd, comp);
        }
      }
    });

    // Each round pairs runs of length part, halves depth and doubles part, and useOrigin picks
    // whether array or arrayAux is the source of that round.
    boolean useOrigin = true;
    depth /= 2;
    long mergePhase = 0;
    while (depth > 0) {
      final long partAux2 = part;
      final int depthAux2 = depth;
      if (useOrigin) {
        Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
          @Override
          @LoopName("useOrigin")
          public void doSegment(int from, int to) {
            for (int i = from; i < to; i++) {
              long partBegin = begin + 2 * i * partAux2;
              long partMid = partBegin + partAux2;
              long partEnd = i + 1 == depthAux2 ? end : partMid + partAux2;
              merge(partBegin, partMid, partEnd, begin + 2 * i * partAux2, array, arrayAux, comp);
            }
          }
        });
      } else {
        Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
          @Override
          @LoopName("noOrigin")
          public void doSegment(int from, int to) {
            for (int i = from; i < to; i++) {
              long partBegin = begin + 2 * i * partAux2;
              long partMid = partBegin + partAux2;
              // Using end for the last merge keeps the longer final slice inside the last run.
              long partEnd = i + 1 == depthAux2 ? end : partMid + partAux2;
              merge(partBegin, partMid, partEnd, begin + 2 * i * partAux2, arrayAux, array, comp);
            }
          }
        });
      }
      depth /= 2;
      part *= 2;
      useOrigin = !useOrigin;
      mergePhase++;
    }
  }

}
