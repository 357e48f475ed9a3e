/*
 * Sorts a range [from, to) of a GenericArray in place using a caller Comparator. quickSort is a
 * three-way partitioning quicksort that falls back to selectionSort below seven elements.
 * parallelMergeSort splits large ranges into segments, quicksorts them in parallel, then merges
 * pairs of neighbouring segments back and forth between the array and an auxiliary array until one
 * sorted run remains. Ranges under MERGE_SORT_SMALL skip the merge work and go straight to
 * quickSort.
 */
package oracle.pgx.runtime.util.sorting;

import java.util.Comparator;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;

public final class GenericArraySorter {

  /**
   * Ranges shorter than SMALL are selection sorted, and ranges longer than MEDIUM take the pivot
   * from nine sampled positions instead of three.
   */
  private static final long SMALL = 7;
  private static final long MEDIUM = 50;
  /**
   * The segment count keeps growing only while size divided by the current count exceeds this
   * value.
   */
  private static final int MIN_MERGE_SEGMENT_SIZE = 65536;
  private static final long MERGE_SORT_SMALL = 2000;

  /**
   * Returns whichever of a, b and c holds the median value under comp; for values 5, 9, 7 at a, b,
   * c it finds ab < 0, bc > 0 and ac < 0, and returns c.
   */
  private static <T> long med3(GenericArray<T> x, long a, long b, long c, Comparator<? super T> comp) {
    T aValue = x.get(a);
    T bValue = x.get(b);
    T cValue = x.get(c);
    int ab = comp.compare(aValue, bValue);
    int ac = comp.compare(aValue, cValue);
    int bc = comp.compare(bValue, cValue);
    return (ab < 0 ? (bc < 0 ? b : ac < 0 ? c : a) : (bc > 0 ? b : ac > 0 ? c : a));
  }


  private static <T> void swap(GenericArray<T> x, long a, long b) {
    T t = x.get(a);
    x.set(a, x.get(b));
    x.set(b, t);
  }


  private static <T> void vecSwap(GenericArray<T> x, long a, long b, long n) {
    for (long i = 0; i < n; i++, a++, b++) {
      swap(x, a, b);
    }
  }


  /**
   * Merges the sorted runs [leftBegin, rightBegin) and [rightBegin, rightEnd) of array into tmp
   * starting at tmpBegin; on equal values the right-hand element is copied first, and the two tail
   * loops copy what one run has left once the other is used up.
   */
  private static <T> void merge(long leftBegin, long rightBegin, long rightEnd, long tmpBegin,
      GenericArray<T> array, GenericArray<T> tmp, Comparator<? super T> comp) {
    long leftEnd = rightBegin;

    while (leftBegin < leftEnd && rightBegin < rightEnd) {
      if (comp.compare(array.get(leftBegin), array.get(rightBegin)) < 0) {
        tmp.set(tmpBegin++, array.get(leftBegin++));
      } else {
        tmp.set(tmpBegin++, array.get(rightBegin++));
      }
    }
    while (leftBegin < leftEnd) {
      tmp.set(tmpBegin++, array.get(leftBegin++));
    }
    while (rightBegin < rightEnd) {
      tmp.set(tmpBegin++, array.get(rightBegin++));
    }
  }


  private GenericArraySorter() {
  }

  public static <T> void selectionSort(final GenericArray<T> a, final long from, final long to,
      final Comparator<? super T> comp) {
    for (long i = from; i < to - 1; i++) {
      long m = i;
      for (long j = i + 1; j < to; j++) {
        if (comp.compare(a.get(j), a.get(m)) < 0) {
          m = j;
        }
      }

      if (m != i) {
        T u = a.get(i);
        a.set(i, a.get(m));
        a.set(m, u);
      }
    }
  }


  public static <T> void quickSort(final GenericArray<T> x, final long from, final long to,
      final Comparator<? super T> comp) {
    final long len = to - from;
    if (len < SMALL) {
      selectionSort(x, from, to, comp);
      return;
    }
    // With exactly SMALL elements the middle element is the pivot; up to MEDIUM it is the median
    // of first, middle and last; beyond that it is a median of three medians spaced len/8 apart,
    // so for len 64, s is 8 and the first sample is the median of from, from+8 and from+16.
    long m = from + len / 2;
    if (len > SMALL) {
      long lo = from;
      long n = to - 1;
      if (len > MEDIUM) {
        long s = len / 8;
        lo = med3(x, lo, lo + s, lo + 2 * s, comp);
        m = med3(x, m - s, m, m + s, comp);
        n = med3(x, n - 2 * s, n - s, n, comp);
      }
      m = med3(x, lo, m, n, comp); // Mid-size, med of 3
    }
    // The pivot value itself is held rather than its index, so later swaps that move the pivot
    // element do not change what the scans compare against.
    T v = x.get(m);


    // Loop invariant: [from, a) and (d, to) hold values equal to v, [a, b) values less than v, (c,
    // d] values greater than v, and [b, c] is not yet scanned.
    long a = from;

    long b = a;
    long c = to - 1;

    long d = c;

    // b moves over smaller-or-equal elements and parks equal ones at a, while c moves back over
    // larger-or-equal ones and parks equal ones at d; when both stop, x[b] > v and x[c] < v, so
    // swapping them lets both scans go on.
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

    // Moves the equal blocks from both ends into the middle with the fewest swaps, leaving smaller
    // values in front and larger values at the back, so only those two blocks, of sizes b - a and
    // d - c, are sorted recursively.
    final long n = to;
    long s;
    s = Math.min(a - from, b - a);
    vecSwap(x, from, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwap(x, b, n - s, s);

    if ((s = b - a) > 1) {
      quickSort(x, from, from + s, comp);
    }
    if ((s = d - c) > 1) {
      quickSort(x, n - s, n, comp);
    }
  }

  public static <T> void parallelMergeSort(final GenericArray<T> array, final long from, final long to,
      final Comparator<? super T> comp) {
    if (to - from < MERGE_SORT_SMALL) {
      quickSort(array, from, to, comp);
      return;
    }

    // The auxiliary array takes the whole array's length and is not initialised, because every
    // slot a merge reads was written by the pass before; try-with-resources releases it once
    // sorting ends.
    try (GenericArray<T> auxArray = DataStructureFactoryUtils.getDataStructureFactory()
        .allocateGenericArray(array.length(), array.getGenericClass(), Initialize.NO_INIT)) {
      parallelMergeSort(array, from, to, comp, auxArray);
    }
  }

  public static <T> void parallelMergeSort(final GenericArray<T> array, final long begin, final long end,
      final Comparator<? super T> comp, GenericArray<T> arrayAux) {
    final long size = end - begin;
    if (size < MERGE_SORT_SMALL) {
      quickSort(array, begin, end, comp);
      return;
    }

    int numThreads = ThreadPool.get().getParallelism();
    int depth = 1;
    // The count grows by factors of four, so it stays a power of four and takes an even number of
    // halvings to reach one, leaving the last merge in array; with 8 threads and 10,000,000
    // elements it goes 1, 4, 16 and stops since 16 is not below 8. A count of 1 quicksorts the
    // whole range and runs no merge pass.
    while (depth < numThreads && (size / depth) > MIN_MERGE_SEGMENT_SIZE) {
      depth *= 4;
    }
    final int depthAux = depth;
    long part = size / depth;
    final long partAux = part;

    Parallel.foreach(new ThreadPool.ForEachInt(depth) {
      @Override
      @LoopName("sortPhase")
      public void doSegment(int from, int to) {
        for (int i = from; i < to; i++) {
          long partBegin = begin + i * partAux;
          // The last segment runs to end, so it absorbs the remainder of size / depth.
          long partEnd = ((i + 1 == depthAux) ? end : partBegin + partAux);
          quickSort(array, partBegin, partEnd, comp);
        }
      }
    });

    // Each pass halves the number of merges, doubles the run length and switches direction: array
    // is merged into aux from index 0, then aux back into array at offset begin.
    boolean useOrigin = true;
    depth = depth / 2;
    while (depth > 0) {
      final long partAux2 = part;
      final int depthAux2 = depth;
      if (useOrigin) {
        Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
          @Override
          @LoopName("useOrigin")
          public void doSegment(int from, int to) {
            for (int i = from; i < to; i++) {
              long partBegin = begin + (2 * i * partAux2);
              long partMid = partBegin + partAux2;
              // For the last pair the right run ends at end, not at partMid + part, so it covers
              // the longer last segment from earlier passes.
              long partEnd = (i + 1 == depthAux2) ? end : partMid + partAux2;
              merge(partBegin, partMid, partEnd, ((2 * i * partAux2)), array, arrayAux, comp);
            }
          }
        });
      } else {
        Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
          @Override
          @LoopName("noOrigin")
          public void doSegment(int from, int to) {
            for (int i = from; i < to; i++) {
              // the auxiliary array holds the data starting at index 0
              long partBegin = (2 * i * partAux2);
              long partMid = partBegin + partAux2;
              long partEnd = (i + 1 == depthAux2) ? size : partMid + partAux2;
              merge(partBegin, partMid, partEnd, ((2 * i * partAux2) + begin), arrayAux, array, comp);
            }
          }
        });
      }
      depth = depth / 2;
      part = 2 * part;
      useOrigin = !useOrigin;
    }
  }
}
