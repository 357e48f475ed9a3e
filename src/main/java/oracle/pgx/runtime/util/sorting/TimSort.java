package oracle.pgx.runtime.util.sorting;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sequential, stable sort of an object range, handed on to java.util.Arrays (a TimSort).
 */
final class TimSort {

    private TimSort() {
    }

    /**
     * Sorts a[lo..hi), hi exclusive. The work buffer (work, workBase, workLen) may be null;
     * java.util.Arrays allocates its own.
     */
    static <T> void sort(T[] a, int lo, int hi, Comparator<? super T> c, T[] work, int workBase, int workLen) {
        // Arrays.sort is stable and also takes an exclusive end, so lo and hi pass through
        // unchanged.
        Arrays.sort(a, lo, hi, c);
    }
}
