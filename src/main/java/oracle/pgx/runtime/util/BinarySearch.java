package oracle.pgx.runtime.util;

import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Binary Search algorithms.
 *
 */
public final class BinarySearch {
    private BinarySearch() { }

    /**
     * These are assertions, so they are checked only when assertions are enabled. div is the array
     * length and the range is half-open.
     */
    private static void rangeCheck(long div, long fromIndex, long toIndex) {
        assert fromIndex <= toIndex;
        assert fromIndex >= 0;
        assert toIndex <= div;
    }

    /** Finds the smallest index for which {@code ce[index]} is greater than or equal to the given key */
    public static long lowerBound(IntArray ce, long first, long last, int key) {
        // An empty or inverted range returns first.
        if (last <= first) {
            return first;
        }

        long middle;

        long lo = first;
        // hi is inclusive. If every element in the range is below key, the result is last.
        // Example: for [1,3,3,5] over 0..4, key 3 gives 1 and key 6 gives 4.
        long hi = last - 1;
        middle = (lo + hi) >>> 1;
        while (true) {
            if (ce.get(middle) >= key) {
                hi = middle - 1;
                if (hi < lo) {
                    return middle;
                }
            } else {
                lo = middle + 1;
                if (hi < lo) {
                    // Every element up to middle is below key, so the answer is the next index,
                    // capped at last.
                    if (middle < last - 1) {
                        return middle + 1;
                    } else {
                        return last;
                    }
                }
            }
            middle = (lo + hi) >>> 1;
        }
    }

    /**
     * Returns the first index in [first, last) whose element is greater than key, or last if there
     * is none. The range must be sorted. Example: for [1,3,3,5], key 3 gives 3.
     */
    public static long upperBound(IntArray ce, long first, long last, int key) {
        long count = last - first;
        while (count > 0) {
            long it = first;
            long step = count >>> 1;
            it += step;
            // Elements equal to key also move first forward, which skips past all duplicates.
            if (!(key < ce.get(it))) {
                first = it;
                first++;
                count -= step + 1;
            } else {
                count = step;
            }
        }
        return first;
    }

    /**
     * Binary search for exact match for IntArray. Returns the index of the key if found, -1
     * otherwise.
     */
    public static long exactSearch(IntArray ce, long first, long last, int key) {
        // Half-open range [first, last). With duplicates, any matching index may be returned.
        while (first < last) {
            long mid = (first + last) >>> 1; // no overflow
            int val = ce.get(mid);

            if (val < key) {
                first = mid + 1;
            } else if (val > key) {
                last = mid;
            } else {
                return mid;
            }
        }
        return -1;
    }


    /**
     * Searches the specified array of longs for the specified value using the binary search
     * algorithm. The array must be sorted (as by the {@code sort()} methods) prior to making this
     * call. If it is not sorted ,the results are undefined. If the array contains multiple elements
     * with the specified value, there is no guarantee which one will be found.
     *
     * @param a the array to be searched
     * @param key the value to be searched for
     * @return the index of the search key, if it is contained in the array; otherwise,
     *         <tt>(-(<i>insertion point</i>) - 1)</tt>. The <i>insertion point</i> is defined as
     *         the point at which the key would be inserted into the array: the index of the first
     *         element greater than the key, or <tt>a.length</tt> if all elements in the array are
     *         less than the specified key. Note that this guarantees that the return value will be
     *         &gt;= 0 if and only if the key is found.
     **/
    public static long exactSearch(LongArray a, long key) {
        // Whole-array searches skip rangeCheck.
        return exactSearchNoCheck(a, 0, a.length(), key);
    }

    /**
     * Searches the specified portion of the specified array of longs for the specified value using
     * the binary search algorithm. The range must be sorted (as by the {@code sort()} methods)
     * prior to making this call. If it is not sorted, the results are undefined. If the range
     * contains multiple elements with the specified value, there is no guarantee which one will be
     * found.
     *
     * @param a the array to be searched
     * @param fromIndex the index of the first element (inclusive) to be searched
     * @param toIndex the index of the last element (exclusive) to be searched
     * @param key the value to be searched for
     * @return the index of the search key, if it is contained in the array within the specified
     *         range; otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>. The <i>insertion
     *         point</i> is defined as the point at which the key would be inserted into the array:
     *         the index of the first element in the range greater than the key, or
     *         <tt>toIndex</tt> if all elements in the range are less than the specified key. Note
     *         that this guarantees that the return value will be &gt;= 0 if and only if the key is
     *         found.
     */
    public static long exactSearch(LongArray a, long fromIndex, long toIndex, long key) {
        rangeCheck(a.length(), fromIndex, toIndex);
        return exactSearchNoCheck(a, fromIndex, toIndex, key);
    }

    private static long exactSearchNoCheck(LongArray a, long fromIndex, long toIndex,
            long key) {
        long low = fromIndex;
        long high = toIndex - 1;

        while (low <= high) {
            long mid = (low + high) >>> 1;
            long midVal = a.get(mid);

            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        // low is the insertion point. Example: for [2,4,6] and key 5, low ends at 2 and the result
        // is -3.
        return -(low + 1); // key not found.
    }

    /**
     * Returns an index i in [firstVertex, lastVertex) where edge[i+1] - edge[i] is greater than
     * one, or -1 if edge grows by exactly one per index over the range. The halving relies on edge
     * growing by at least one per index, so a half whose value span exceeds its index span
     * contains a gap. Example: edge [0,1,2,4,5] over 0..4 gives 2.
     */
    public static long getGapIndex(LongArray edge, long firstVertex, long lastVertex) {
        while (firstVertex < lastVertex) {
            // same number of entries in both vector and array
            if (lastVertex - firstVertex == edge.get(lastVertex) - edge.get(firstVertex)) {
                return -1;
            }
            if (firstVertex + 1 == lastVertex) {
                return firstVertex;
            }
            long middle = (lastVertex + firstVertex) >>> 1;
            if ((middle - firstVertex) < (edge.get(middle)
                    - edge.get(firstVertex))) {
                lastVertex = middle;
            } else {
                firstVertex = middle;
            }
        }
        return -1;
    }
}
