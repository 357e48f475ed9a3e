package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.doubles.DoubleComparator;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.Initialize;

/**
 * Sorting routines for double arrays of indefinite length.
 */
public final class DoubleArraySorter {
  /** Below this range size, merge sort falls back to sequential quicksort. */
  private final static long MERGE_SORT_SMALL = 2000;

  // Minimum length of a segment processed by a sequential sorting thread.
  private final static int MIN_MERGE_SEGMENT_SIZE = 1 << 16; // 64K elements.

  /**
   * Change to sequential sort.
   */
  private static final boolean SEQUENTIAL_SORT = false;

  /**
   * Starting (or ending) offset for the median-of-three method for computing
   * the pivotal value.
   */
  private static final long SMALL = 7;

  /**
   * Starting (or ending) offset for the pseudomedian method (i.e., the median
   * of the median-of-three method) for computing the pivotal value.
   */
  private static final long MEDIUM = 50;

  /**
   * Returns the index, not the value, of the median of the three elements under comp. Example:
   * values 5.0, 1.0, 3.0 at aIndex, bIndex, cIndex give cIndex.
   */
  private static long med3(final DoubleArray a, final long aIndex, final long bIndex, final long cIndex, final DoubleComparator comp) {
    final double aValue = a.get(aIndex);
    final double bValue = a.get(bIndex);
    final double cValue = a.get(cIndex);
    final int ab = comp.compare(aValue, bValue);
    final int ac = comp.compare(aValue, cValue);
    final int bc = comp.compare(bValue, cValue);
    return ab < 0 ? (bc < 0 ? bIndex : ac < 0 ? cIndex : aIndex) : bc > 0 ? bIndex : ac > 0 ? cIndex : aIndex;
  }

  /**
   * Swaps two sequences of elements in the same array.
   *
   * @param x a big array.
   * @param a a starting offset.
   * @param b a starting offset.
   * @param n the length of the sequences.
   */
  private static void vecSwap(final DoubleArray x, long a, long b, final long n) {
    // An n of 0 swaps nothing. The two runs must not overlap for this to exchange them as whole
    // blocks.
    for (long i = 0; i < n; i++, a++, b++) {
      swap(x, a, b);
    }
  }

  private static void swap(final DoubleArray x, final long a, final long b) {
    final double t = x.get(a);
    x.set(a, x.get(b));
    x.set(b, t);
  }

  /**
   * Merges the sorted ranges [leftIndex, rightIndex) and [rightIndex, rightEndIndex)
   * of array and stores the result in tmpArray at tmpBeginIndex
   *
   * @param leftIndex     start index of the left range
   * @param rightIndex    end index of the left range and start index of the right range
   * @param rightEndIndex end index of the right range
   * @param tmpBeginIndex start index of tmpArray to put result into
   * @param array         array to merge
   * @param tmpArray      array to put merged result in
   * @param comp          comparator to decide ordering
   */
  private static void merge(
      long leftIndex,
      long rightIndex,
      final long rightEndIndex,
      long tmpBeginIndex,
      final DoubleArray array,
      final DoubleArray tmpArray,
      final DoubleComparator comp
  ) {
    // End index of left part
    final long leftEndIndex = rightIndex;
    // Only a strictly smaller left element is taken first. On a tie the right element goes first,
    // so equal keys from the right range end up ahead of those from the left.
    while (leftIndex < leftEndIndex && rightIndex < rightEndIndex) {
      if (comp.compare(array.get(leftIndex), array.get(rightIndex)) < 0) {
        tmpArray.set(tmpBeginIndex++, array.get(leftIndex++));
      } else {
        tmpArray.set(tmpBeginIndex++, array.get(rightIndex++));
      }
    }
    // At most one of these two loops copies anything. An empty input range just copies the other
    // range across.
    while (leftIndex < leftEndIndex) {
      tmpArray.set(tmpBeginIndex++, array.get(leftIndex++));
    }
    while (rightIndex < rightEndIndex) {
      tmpArray.set(tmpBeginIndex++, array.get(rightIndex++));
    }
  }

  private DoubleArraySorter() {
  }

  public static void selectionSort(
      final DoubleArray a,
      final long from,
      final long to,
      final DoubleComparator comp
  ) {
    // Ranges of zero or one element are left unchanged.
    for (long i = from; i < to - 1; i++) {
      long m = i;
      for (long j = i + 1; j < to; j++) {
        if (comp.compare(a.get(j), a.get(m)) < 0) {
          m = j;
        }
      }
      if (m != i) {
        final double u = a.get(i);
        a.set(i, a.get(m));
        a.set(m, u);
      }
    }
  }

  /**
   * Three-way quicksort. Elements equal to the pivot are gathered at both ends while partitioning,
   * then moved to the middle and left out of the recursion, so many duplicates do not slow it
   * down.
   */
  public static void quickSort(final DoubleArray x, final long from, final long to, final DoubleComparator comp) {
    final long len = to - from;
    // Selection sort on smallest arrays
    if (len < SMALL) {
      selectionSort(x, from, to, comp);
      return;
    }

    // Choose a partition element, v
    long m = from + len / 2;
    // With exactly SMALL elements the middle one is the pivot. Up to MEDIUM it is the median of
    // first, middle and last, and above that the median of three medians. Example: len 100 gives s
    // = 12 and a left sample of from, from+12, from+24.
    if (len > SMALL) {
      long l = from;
      long n = to - 1;
      if (len > MEDIUM) {
        long s = len / 8;
        l = med3(x, l, l + s, l + 2 * s, comp);
        m = med3(x, m - s, m, m + s, comp);
        n = med3(x, n - 2 * s, n - s, n, comp);
      }
      m = med3(x, l, m, n, comp); // Mid-size, med of 3
    }
    final double v = x.get(m);

    // Establish Invariant: v* (<v)* (>v)* v*
    long a = from;
    long b = a;
    long c = to - 1;
    long d = c;
    // a is the end of the left equal run, b scans upward, c scans downward, and d is the start of
    // the right equal run. The loop ends once b passes c.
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
      swap(x, b++, c--);
    }

    // Swap partition elements back to middle
    long s;
    final long n2 = to;
    // Only the shorter of the equal run and the less-than run is swapped. Example: 2 equal and 5
    // smaller elements move just 2 elements.
    s = Math.min(a - from, b - a);
    vecSwap(x, from, b - s, s);
    s = Math.min(d - c, n2 - d - 1);
    vecSwap(x, b, n2 - s, s);

    // Recursively sort non-partition-elements
    if ((s = b - a) > 1) {
      quickSort(x, from, from + s, comp);
    }
    if ((s = d - c) > 1) {
      quickSort(x, n2 - s, n2, comp);
    }
  }

  /**
   * The auxiliary array spans the whole array length because merges write to the same indices they
   * read. NO_INIT is enough since the first merge pass writes every slot of the range before
   * anything reads it.
   */
  public static void parallelMergeSort(final DoubleArray array, final long from, final long to, final DoubleComparator comp) {
    final long size = to - from;
    if (size < MERGE_SORT_SMALL || SEQUENTIAL_SORT) {
      // Fall back to sequential quicksort for small ranges.
      quickSort(array, from, to, comp);
      return;
    }
    // We use one auxiliary array for copying in the merge phase.
    try (final DoubleArray auxArray = DataStructureFactoryUtils.getDataStructureFactory()
        .allocateDoubleArray(array.length(), Initialize.NO_INIT)) {
      parallelMergeSort(array, from, to, comp, auxArray);
    }
  }

  /**
   * arrayAux must cover at least [begin, end). The sorted result always ends up in array.
   */
  public static void parallelMergeSort(
      final DoubleArray array,
      final long begin,
      final long end,
      final DoubleComparator comp,
      final DoubleArray arrayAux
  ) {
    final long size = end - begin;
    if (size < MERGE_SORT_SMALL || SEQUENTIAL_SORT) {
      // Fall back to sequential quicksort for small ranges.
      quickSort(array, begin, end, comp);
      return;
    }

    // Phase 1: Sort the segments sequentially using quicksort.
    // The number of segments is a power of 4 that grows until it reaches the
    // number of threads or the segments would get smaller than MIN_MERGE_SEGMENT_SIZE.
    final int numThreads = ThreadPool.get().getParallelism();
    int depth = 1;
    // depth stays a power of 4, so phase 2 makes an even number of passes and the last one writes
    // back into array. Example: 8 threads and 1,000,000 elements give depth 16 and part 62500. Up
    // to 65536 elements depth stays 1 and one quicksort runs.
    while (depth < numThreads && size / depth > MIN_MERGE_SEGMENT_SIZE) {
      depth *= 4;
    }
    final int depthAux = depth;
    long part = size / depth;
    final long partAux = part;
    Parallel.foreach(
        new ThreadPool.ForEachInt(0, depthAux, 1) {
          @Override
          @SuppressWarnings("unused")
          @LoopName("sortPhase")
          public void doSegment(final int from, final int to) {
            for (int i = from; i < to; i++) {
              final long partBegin = begin + i * partAux;
              // size / depth truncates, so the last segment also takes the remainder.
              final long partEnd = (i + 1 == depthAux) ? end : partBegin + partAux;
              DoubleArraySorter.quickSort(array, partBegin, partEnd, comp);
            }
          }
        }
    );

    // Phase 2: Merge neighbouring sorted segments pairwise, alternating between
    // the original and the auxiliary array as the source of each merge phase.
    long mergePhase = 0; {
      boolean useOrigin = true;
      // Each pass merges pairs, so the segment count halves and part doubles. A depth of 1 means
      // no merge passes.
      depth /= 2;
      while (depth > 0) {
        final long partAux2 = part;
        final int depthAux2 = depth;
        // Passes alternate direction, array to arrayAux and then back. Each pass must finish
        // before the next one reads its output.
        if (useOrigin) {
          Parallel.foreach(
              new ThreadPool.ForEachInt(0, depthAux2, 1) {
                @Override
                @SuppressWarnings("unused")
                @LoopName("useOrigin")
                public void doSegment(final int from, final int to) {
                  for (int i = from; i < to; i++) {
                    final long partBegin = begin + 2 * i * partAux2;
                    final long partMid = partBegin + partAux2;
                    // The last merge runs to end, so the remainder left by the truncated part size
                    // is included.
                    final long partEnd = (i + 1 == depthAux2) ? end : partMid + partAux2;
                    DoubleArraySorter.merge(partBegin, partMid, partEnd, partBegin, array, arrayAux, comp);
                  }
                }
              }
          );
        } else {
          Parallel.foreach(
              new ThreadPool.ForEachInt(0, depthAux2, 1) {
                @Override
                @SuppressWarnings("unused")
                @LoopName("noOrigin")
                public void doSegment(final int from, final int to) {
                  for (int i = from; i < to; i++) {
                    final long partBegin = begin + 2 * i * partAux2;
                    final long partMid = partBegin + partAux2;
                    final long partEnd = (i + 1 == depthAux2) ? end : partMid + partAux2;
                    DoubleArraySorter.merge(partBegin, partMid, partEnd, partBegin, arrayAux, array, comp);
                  }
                }
              }
          );
        }
        depth /= 2;
        part *= 2;
        useOrigin = !useOrigin;
        ++mergePhase;
      }
    }
  }
}
