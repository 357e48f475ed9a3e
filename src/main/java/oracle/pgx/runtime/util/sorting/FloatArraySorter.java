package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.floats.FloatComparator;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.Initialize;

/**
 * Floats counterpart of the utility to sort our arrays in place.
 */

public final class FloatArraySorter {
    /**
     * When set to true, every entry point falls back to a single-threaded quickSort.
     */
    private static final boolean SEQUENTIAL_SORT = false;

    /**
     * Returns whichever of the indices a, b, c holds the median value under comp. For example,
     * values 5, 1, 3 at a, b, c give c.
     */
    private static long med3(FloatArray x, long a, long b, long c, FloatComparator comp) {
        final float aValue = x.get(a);
        final float bValue = x.get(b);
        final float cValue = x.get(c);
        final int ab = comp.compare(aValue, bValue);
        final int ac = comp.compare(aValue, cValue);
        final int bc = comp.compare(bValue, cValue);
        return (ab < 0 ?
                (bc < 0 ? b : ac < 0 ? c : a) :
                (bc > 0 ? b : ac > 0 ? c : a));
    }

    private static void swap(FloatArray x, long a, long b) {
        final float t = x.get(a);
        x.set(a, x.get(b));
        x.set(b, t);
    }

    private static void vecSwap(FloatArray x, long a, long b, long n) {
        for (long i = 0; i < n; i++, a++, b++) {
            swap(x, a, b);
        }
    }

    /**
     * Use only for sequential merges!
     */
    private static void merge(long leftBegin, long rightBegin, final long rightEnd, long tmpBegin, final FloatArray array, final FloatArray tmp, final FloatComparator comp) {
        // Merges the sorted runs [leftBegin, rightBegin) and [rightBegin, rightEnd) into tmp,
        // starting at tmpBegin. It writes rightEnd - leftBegin elements and never writes to array.
        final long leftEnd = rightBegin;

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

    private FloatArraySorter() {
    }

    /**
     * Sorts the specified sublist of this big array into the order given by the comparator.
     *
     * @param a the array to sort.
     * @param from the index of the first element (inclusive) to be sorted.
     * @param to the index of the last element (exclusive) to be sorted.
     */

    public static void selectionSort(final FloatArray a, long from, final long to, final FloatComparator comp) {
        for (long i = from; i < to - 1; i++) {
            long m = i;
            for (long j = i + 1; j < to; j++) {
                if (comp.compare(a.get(j), a.get(m)) < 0) {
                    m = j;
                }
            }

            if (m != i) {
                final float u = a.get(i);
                a.set(i, a.get(m));
                a.set(m, u);
            }
        }
    }

    public static void quickSort(final FloatArray x, final long from, final long to, final FloatComparator comp) {
        // Ranges shorter than SMALL are selection sorted. A range of exactly SMALL elements still
        // partitions around the middle, e.g. len 7 uses from + 3.
        final long len = to - from;
        // Selection sort on smallest arrays
        if (len < SMALL) {
            selectionSort(x, from, to, comp);
            return;
        }

        // Choose a partition element, v
        long m = from + len / 2; // Small arrays, middle element
        if (len > SMALL) {
            long l = from;
            long n = to - 1;
            if (len > MEDIUM) { // Big arrays, pseudomedian of 9
                // s is one eighth of the range. For example, len 80 gives s 10, so the samples in
                // each triple are 10 apart.
                final long s = len / 8;
                l = med3(x, l, l + s, l + 2 * s, comp);
                m = med3(x, m - s, m, m + s, comp);
                n = med3(x, n - 2 * s, n - s, n, comp);
            }
            m = med3(x, l, m, n, comp); // Mid-size, med of 3
        }
        final float v = x.get(m);

        // Establish Invariant: v* (<v)* (>v)* v*
        long a = from, b = a, c = to - 1, d = c;
        while (true) {
            int comparison;
            // Values equal to v are parked before a and after d, so duplicates are never passed to
            // a recursive call.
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
        long s, n = to;
        // Only the shorter of the two adjacent blocks has to move to bring the equal values next
        // to the middle.
        s = Math.min(a - from, b - a);
        vecSwap(x, from, b - s, s);
        s = Math.min(d - c, n - d - 1);
        vecSwap(x, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1) {
            // Recurses only on the strictly smaller part (size b - a) and the strictly greater
            // part (size d - c).
            quickSort(x, from, from + s, comp);
        }
        if ((s = d - c) > 1) {
            quickSort(x, n - s, n, comp);
        }
    }

    private static final long SMALL = 7;
    private static final long MEDIUM = 50;
    private static final int MIN_MERGE_SEGMENT_SIZE = 65536;
    private static final long MERGE_SORT_SMALL = 2000;

    /**
     * Allocates a scratch array of array.length() elements, released by try-with-resources.
     * NO_INIT is enough because every read follows a write.
     */
    public static void parallelMergeSort(final FloatArray array, long from, long to, final FloatComparator comp) {
        if ((to - from) < MERGE_SORT_SMALL || SEQUENTIAL_SORT) {
            quickSort(array, from, to, comp);
            return;
        }
        // temporary array for saving partial results, must be in same order as origin
        try (final FloatArray auxArray =
                     DataStructureFactoryUtils.getDataStructureFactory().allocateFloatArray(array.length(),
                                                                                            Initialize.NO_INIT)) {
            parallelMergeSort(array, from, to, comp, auxArray);
        }
    }

    /**
     * Parallel mergesort implementation. The algorithm can be described as:
     * <pre>
     *  - First, we divide the array in up to X parts (depending on the input size) and sort each part in parallel.
     *  - We create a temporary array of equal size with the original/origin, with the purpose of saving intermediate results.
     *  - After every sort, we can merge two segments (thus halving the number of parts) in parallel.
     *  - We repeat the last point until we have sorted the full array.
     *  - Certain optimizations are applied to the merge operations so that we can use the same aux arrays every time.
     * </pre>
     *
     * @param array the array to sort
     * @param begin equal or greater than 0
     * @param end   the index of the last element (exclusive) to be sorted
     * @param comp  the comparator to use for sorting
     * @param arrayAux one temporary array of the same size as 'array'
     */
    public static void parallelMergeSort(final FloatArray array, final long begin, final long end, final FloatComparator comp, final FloatArray arrayAux) {
        final long size = end - begin;

        if (size < MERGE_SORT_SMALL || SEQUENTIAL_SORT) {
            quickSort(array, begin, end, comp);
            return;
        }

        final int numThreads = ThreadPool.get().getParallelism();

        int depth = 1;
        // depth grows by powers of four, so the number of halving merge rounds is even. For
        // example, depth 16 gives four rounds (origin to aux and back, twice), and the result
        // lands in array.
        while (depth < numThreads && (size / depth) > MIN_MERGE_SEGMENT_SIZE) {
            depth *= 4;
        }

        // final vars for anonymous inner classes
        final int depthAux = depth;
        // The last part takes the remainder. For example, size 1,000,003 with depth 16 gives parts
        // of 62,500 and a last part of 62,503.
        long part = size / depth;
        final long partAux = part;

        // sort phase
        Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
            @LoopName("sortPhase")
            @Override
            public void doSegment(int from, int to) {
                for (int i = from; i < to; i++) {
                    final long partBegin = begin + (i * partAux);
                    final long partEnd = (i + 1 == depthAux) ? end : partBegin + partAux;
                    quickSort(array, partBegin, partEnd, comp);
                }
            }
        });

        // the aux array holds the parts relative to 'begin', the origin array at their absolute positions
        boolean useOrigin = true;
        // Each merge round halves the number of parts. At depth 1 the single part is already
        // sorted in place and no round runs.
        depth /= 2;
        long mergePhase = 0;
        while (depth > 0) {
            // final vars for anonymous inner classes
            final long partAux2 = part;
            final int depthAux2 = depth;

            if (useOrigin) {
                Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
                    @LoopName("useOrigin")
                    @Override
                    public void doSegment(int from, int to) {
                        for (int i = from; i < to; i++) {
                            // Reads absolute ranges of array and writes into aux at offsets
                            // relative to begin, so aux needs only size elements.
                            final long partBegin = begin + 2 * i * partAux2;
                            final long partMid = partBegin + partAux2;
                            final long partEnd = (i + 1 == depthAux2) ? end : partMid + partAux2;

                            merge(partBegin, partMid, partEnd,
                                  2 * i * partAux2,
                                  array, arrayAux, comp);
                        }
                    }
                });
            } else {
                Parallel.foreach(new ThreadPool.ForEachInt(0, depth, 1) {
                    @LoopName("noOrigin")
                    @Override
                    public void doSegment(int from, int to) {
                        for (int i = from; i < to; i++) {
                            // Reads aux at relative positions and writes back shifted by begin;
                            // the last pair ends at size.
                            final long partBegin = 2 * i * partAux2;
                            final long partMid = partBegin + partAux2;
                            final long partEnd = (i + 1 == depthAux2) ? size : partMid + partAux2;

                            merge(partBegin, partMid, partEnd,
                                  begin + 2 * i * partAux2,
                                  arrayAux, array, comp);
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
