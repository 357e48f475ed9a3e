package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;
import it.unimi.dsi.fastutil.ints.IntComparator;
import it.unimi.dsi.fastutil.ints.IntComparators;

import java.util.Comparator;
import java.util.Objects;

import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A class holding {@code parallelSort} functionality for unboxed and boxed arrays.
 */
public final class ParallelSort {

    private static final DataStructureFactory JAVA_ARRAY_FACTORY = DataStructureFactoryUtils.ON_HEAP_FACTORY;

    /**
     * Minimum array size for which {@link ParallelSort#parallelSort} should be used.
     */
    public static final int MIN_ARRAY_SORT_GRAN = 8192;

    private ParallelSort() {
    }

    public static void parallelSort(int[] array) {
        parallelSort(array, 0, array.length);
    }

    public static void parallelSort(int[] array, int from, int to) {
        // An auxiliary buffer is allocated only when the sorter reports that the range needs one;
        // its length is the range size, for example 10000 for from 0 and to 10000.
        int[] tmpArray = GenericSorter.requiresAuxArrays(from, to) ? new int[to - from] : null;
        parallelSort(array, from, to, tmpArray, IntComparators.NATURAL_COMPARATOR);
    }

    public static void parallelSort(int[] a, int fromIndex, int toIndex, int[] tmpArray) {
        parallelSort(a, fromIndex, toIndex, tmpArray, IntComparators.NATURAL_COMPARATOR);
    }

    public static void parallelSort(int[] a, int fromIndex, int toIndex,  int[] tmpArray, IntComparator comp) {
        int size = toIndex - fromIndex;
        if (useSequentialSort(size)) {
            // The sequential quicksort takes an inclusive upper bound, hence toIndex - 1, while
            // the work buffer is sized by the range length.
            DualPivotQuicksort.sort(a, fromIndex, toIndex - 1, tmpArray, 0, toIndex - fromIndex, comp);
        } else {
            // Large ranges are wrapped into IntArray views so the generic parallel merge sort can
            // move entries between the array and tmpArray.
            parallelSort(JAVA_ARRAY_FACTORY.convert(a), fromIndex, toIndex, JAVA_ARRAY_FACTORY.convert(tmpArray), comp);
        }
    }


    /**
     * Sorts the specified array of objects into ascending order.
     * Used the natural order, but in a multithreaded scenario.
     * For more information take a look {@link ParallelSort#parallelSort(Object[], int, int, Comparator)}
     *
     * @param a the array of objects, which should be sorted in ascending order.
     */
    public static <T extends Comparable<? super T>> void parallelSort(T[] a) {
        parallelSort(a, 0, a.length);
    }

    /**
     * Sorts the specified range of the array into ascending order. The range to be sorted extends from the fromIndex
     * inclusive to the toIndex, exclusive.
     * Used the natural order, but in a multithreaded scenario.
     * For more information take a look {@link ParallelSort#parallelSort(Object[], int, int, Comparator)}
     *
     * @param a the array, that should be sorted in ascending order within the range.
     * @param fromIndex	the index of the first element (inclusive) to be sorted.
     * @param toIndex the index of the last element (exclusive) to be sorted.
     */
    public static <T extends Comparable<? super T>> void parallelSort(T[] a, int fromIndex, int toIndex) {
        parallelSort(a, fromIndex, toIndex, Comparator.naturalOrder());
    }

    /**
     * Sorts the specified array of objects according to the order induced by the specified comparator.
     * All elements in the range must be mutually comparable by the specified comparator (that is,
     * c.compare(e1, e2) must not throw a ClassCastException for any elements e1 and e2 in the range).
     *
     * For arrays with a size greater than {@code ParallelSort.MIN_ARRAY_SORT_GRAN} it will call
     * {@code GenericArraySorter.parallelMergeSort}, which sorts the arrays in parallel.
     * For smaller arrays and single threaded use cases it will call just {@code TimSort.sort}.
     *
     * The range to be sorted extends from index fromIndex, inclusive,
     * to index toIndex, exclusive \- the range to be sorted is initially defined by (fromIndex, toIndex).
     * If fromIndex == toIndex, the range to be sorted is empty.
     *
     * If the comparator is used to compare elements that implement the Comparable interface,
     * it is imperative that the comparator be consistent with equals.
     * If the comparator is inconsistent with equals, then the sorted array might be unordered.
     *
     * @param a         the array of elements, which should be sorted.
     * @param fromIndex the initial index of the range to be sorted.
     * @param toIndex   the final index of the range to be sorted.
     * @param cmp       The comparator, which should be used to comapre the elements in a and order them.
     */
    public static <T> void parallelSort(T[] a, int fromIndex, int toIndex, Comparator<? super T> cmp) {
        Objects.requireNonNull(cmp);
        int size = toIndex - fromIndex;
        // Ranges up to MIN_ARRAY_SORT_GRAN elements, or any range when the pool has a single
        // thread, go to the sequential sort because parallel splitting would not pay off.
        if (useSequentialSort(size)) {
            TimSort.sort(a, fromIndex, toIndex, cmp, null, 0, 0);
        } else {
            GenericArray<T> wrappedArray = JAVA_ARRAY_FACTORY.convert(a);
            GenericArraySorter.parallelMergeSort(wrappedArray, fromIndex, toIndex, cmp);
        }
    }

    private static boolean useSequentialSort(int size) {
        // Size 8192 still sorts sequentially; only 8193 or more with several threads goes
        // parallel.
        return size <= MIN_ARRAY_SORT_GRAN || ThreadPool.get().isSingleThreaded();
    }

    /**
     * Setters copy in both directions between the array and the aux buffer, and one comparator is
     * built for each side, because the merge sort alternates between the two buffers.
     */
    public static void parallelSort(IntArray a, long fromIndex, long toIndex, IntArray tmpArray, Comparator comp) {
        GenericSorterContext.Setter origToAux = IntArraySetter.getSetter(a, tmpArray);
        GenericSorterContext.Setter auxToOrig = IntArraySetter.getSetter(tmpArray, a);
        BigSwapper swapper = IntArraySwapper.getSwapper(a);
        GenericComparator origComp = IntArrayComparator.getComparator(a, comp);
        GenericComparator auxComp = IntArrayComparator.getComparator(tmpArray, comp);
        GenericSorter.parallelMergeSort(new GenericSorterContext(origToAux, auxToOrig, swapper, origComp, auxComp), fromIndex, toIndex);
    }
}
