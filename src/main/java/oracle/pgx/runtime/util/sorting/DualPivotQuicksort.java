package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.ints.IntComparator;

/**
 * Sequential quicksort of an int range by a comparator, handed on to fastutil.
 */
final class DualPivotQuicksort {

    private DualPivotQuicksort() {
    }

    /**
     * Sorts a[left..right], both bounds inclusive. The work buffer (work, workBase, workLen) may
     * be null; the quicksort sorts in place and does not need it.
     */
    static void sort(int[] a, int left, int right, int[] work, int workBase, int workLen, IntComparator comparator) {
        // fastutil takes an exclusive end, so right + 1 turns the inclusive bound into one; an
        // empty range has right = left - 1.
        IntArrays.quickSort(a, left, right + 1, comparator);
    }
}
