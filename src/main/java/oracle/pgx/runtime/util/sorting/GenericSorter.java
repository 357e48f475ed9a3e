/*
 * Sorts a range purely by position through callbacks: a GenericComparator compares two indices and
 * a BigSwapper exchanges them, so several parallel arrays can be sorted together. quickSort and
 * selectionSort work in place through the swapper. parallelMergeSort quicksorts segments in
 * parallel, then merges them through a GenericSorterContext, whose setters copy positions between
 * the original storage and auxiliary storage indexed from 0, comparing with the comparator for
 * whichever side is being read.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;

public final class GenericSorter {

  private static final long SMALL = 7;
  private static final long MEDIUM = 50;
  private static final int MIN_MERGE_SEGMENT_SIZE = 65536;
  private static final long MERGE_SORT_SMALL = 80000;


  /**
   * Tells a caller whether parallelMergeSort will reach its merge passes and so needs auxiliary
   * storage; below MERGE_SORT_SMALL elements it only quicksorts in place.
   */
  static boolean requiresAuxArrays(long from, long to) {
    return (to - from) >= MERGE_SORT_SMALL;
  }

  /**
   * Returns the index of the median of the three indexed longs.
   */
  private static <T> long med3(long a, long b, long c, GenericComparator comp) {
    int ab = comp.compare(a, b);
    int ac = comp.compare(a, c);
    int bc = comp.compare(b, c);
    return (ab < 0 ? (bc < 0 ? b : ac < 0 ? c : a) : (bc > 0 ? b : ac > 0 ? c : a));
  }

  private static void vecSwap(BigSwapper swapper, long a, long b, long n) {
    for (long i = 0; i < n; i++, a++, b++) {
      swapper.swap(a, b);
    }
  }

  private static void merge(long leftBegin, long rightBegin, long rightEnd, long tmpBegin, GenericComparator comp,
      GenericSorterContext.Setter setter) {
    long leftEnd = rightBegin;

    // Checked only when assertions are enabled, and only for the left run; comp must read the same
    // storage that the setter copies from.
    for (long i = leftBegin; i < leftEnd - 1; i++) {
      // make sure the left part is already sorted
      assert comp.compare(i, i + 1) <= 0;
    }

    while (leftBegin < leftEnd && rightBegin < rightEnd) {
      if (comp.compare(leftBegin, rightBegin) < 0) {
        setter.set(tmpBegin++, leftBegin++);
      } else {
        setter.set(tmpBegin++, rightBegin++);
      }
    }
    while (leftBegin < leftEnd) {
      setter.set(tmpBegin++, leftBegin++);
    }
    while (rightBegin < rightEnd) {
      setter.set(tmpBegin++, rightBegin++);
    }
  }

  private GenericSorter() {
  }

  /**
   * Finds the smallest remaining position by comparing indices and swaps it into place, with at
   * most one swap per position.
   */
  public static void selectionSort(final BigSwapper swapper, final long from, final long to,
      final GenericComparator comp) {
    for (long i = from; i < to - 1; i++) {
      long m = i;
      for (long j = i + 1; j < to; j++) {
        if (comp.compare(j, m) < 0) {
          m = j;
        }
      }

      if (m != i) {
        swapper.swap(i, m);
      }
    }
  }

  public static <T extends Comparable<T>> void quickSort(final BigSwapper swapper, final long from, final long to,
      final GenericComparator comp) {
    final long len = to - from;
    if (len < SMALL) {
      selectionSort(swapper, from, to, comp);
      return;
    }
    // Because comp compares positions, the pivot is tracked as the index m, and any swap that
    // moves the pivot element has to move m with it.
    long m = from + len / 2;
    if (len > SMALL) {
      long lo = from;
      long n = to - 1;
      if (len > MEDIUM) {
        long s = len / 8;
        lo = med3(lo, lo + s, lo + 2 * s, comp);
        m = med3(m - s, m, m + s, comp);
        n = med3(n - 2 * s, n - s, n, comp);
      }
      m = med3(lo, m, n, comp); // Mid-size, med of 3
    }


    long a = from;

    long b = a;
    long c = to - 1;

    long d = c;

    while (true) {
      int comparison;
      while (b <= c && (comparison = comp.compare(b, m)) <= 0) {
        if (comparison == 0) {
          // A pivot at a travels to b and one at b travels to a; the same bookkeeping follows
          // below for c and d.
          if (a == m) {
            m = b;
          } else if (b == m) {
            m = a;
          }
          swapper.swap(a++, b);
        }
        b++;
      }
      while (c >= b && (comparison = comp.compare(c, m)) >= 0) {
        if (comparison == 0) {
          if (c == m) {
            m = d;
          } else if (d == m) {
            m = c;
          }
          swapper.swap(c, d--);
        }
        c--;
      }
      if (b > c) {
        break;
      }
      if (b == m) {
        m = d;
      } else if (c == m) {
        m = c;
      }
      // Here x[b] is larger and x[c] smaller than the pivot, so swapping them lets both scans go
      // on.
      swapper.swap(b++, c--);
    }

    final long n = to;
    long s;
    s = Math.min(a - from, b - a);
    vecSwap(swapper, from, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwap(swapper, b, n - s, s);

    if ((s = b - a) > 1) {
      quickSort(swapper, from, from + s, comp);
    }
    if ((s = d - c) > 1) {
      quickSort(swapper, n - s, n, comp);
    }
  }

  /**
   * The segment count is x * x with x starting at 2, so even one thread gets four segments; with 4
   * threads and 1,000,000 elements x goes from 2 to 8, giving 64 segments of 15,625.
   */
  public static void parallelMergeSort(final GenericSorterContext sorterContext, final long begin, final long end) {
    final long size = end - begin;
    if (size < MERGE_SORT_SMALL) {
      quickSort(sorterContext.getSwapper(), begin, end, sorterContext.getCompOrig());
      return;
    }
    // Length of the auxiliary range, which starts at 0 rather than at begin.
    final long arrayLen = size;

    int numThreads = ThreadPool.get().getParallelism();
    int x = 2;
    // grow x by factors of 4 until it reaches 2 * numThreads or the segments would get too small;
    // the array is then split into x * x parts
    while (x < 2 * numThreads && (size / (x * x)) > MIN_MERGE_SEGMENT_SIZE) {
      x *= 4;
    }
    int depth = x * x;
    final int depthAux = depth;
    long part = size / depth;
    final long partAux = part;

    Parallel.foreach(new ThreadPool.ForEachInt(depth) {
      @Override
      public void doSegment(int from, int to) {
        for (int i = from; i < to; i++) {
          long partBegin = begin + i * partAux;
          long partEnd = (i + 1 == depthAux) ? end : partBegin + partAux;
          quickSort(sorterContext.getSwapper(), partBegin, partEnd, sorterContext.getCompOrig());
        }
      }
    });

    // Passes switch direction: orig to aux uses compOrig and writes from offset 0, aux to orig
    // uses compAux and writes back at begin, and each pass halves depth and doubles part.
    boolean mergeFromOrigToAux = true;
    depth = depth / 2;
    for (int n = 0; n < x; n++) {
      final long partAux2 = part;
      final int depthAux2 = depth;
      if (mergeFromOrigToAux) {
        Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
          @Override
          public void doSegment(int from, int to) {
            for (int i = from; i < to; i++) {
              long partBegin = begin + (2 * i * partAux2);
              long partMid = partBegin + partAux2;
              // The last pair extends to end, so it covers the remainder left by size / depth.
              long partEnd = ((i + 1 == depthAux2) ? end : partMid + partAux2);
              merge(partBegin, partMid, partEnd, ((2 * i * partAux2)), sorterContext.getCompOrig(),
                  sorterContext.getFromOrigToAux());
            }
          }
        });
      } else {
        Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
          @Override
          public void doSegment(int from, int to) {
            for (int i = from; i < to; i++) {
              long partBegin = (2 * i * partAux2);
              long partMid = partBegin + partAux2;
              long partEnd = (i + 1 == depthAux2) ? arrayLen : partMid + partAux2;
              merge(partBegin, partMid, partEnd, ((2 * i * partAux2) + begin), sorterContext.getCompAux(),
                  sorterContext.getFromAuxToOrig());
            }
          }
        });
      }
      depth = depth / 2;
      part = 2 * part;
      mergeFromOrigToAux = !mergeFromOrigToAux;
    }
  }
}
