/*
 * Builds GenericComparator lambdas that order two indices by the float values stored at them in a
 * FloatArray. The order comes from Float.compare, its reverse, or a caller-supplied Comparator.
 * The float[] overloads convert the array through the on-heap factory first.
 */
package oracle.pgx.runtime.util.sorting;

import java.util.Comparator;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.FloatArray;

/**
 * Getting (comparing) Comparators for our arrays.
 *
 */
public class FloatArrayComparator {

    public static GenericComparator getComparator(final FloatArray array, final Comparator comparator) {
        // A null comparator falls back to the natural Float.compare order, the same as the
        // single-argument overload.
        if (comparator == null) {
            return (a, b) -> {
                return Float.compare(array.get(a), array.get(b));
            };
        }

        return (a, b) -> {
            // not type-safe: the primitives are boxed into Float objects
            return comparator.compare(array.get(a), array.get(b));
        };
    }

    public static GenericComparator getComparator(final FloatArray array) {
        return (a, b) -> {
            return Float.compare(array.get(a), array.get(b));
        };
    }

    public static GenericComparator getComparator(final FloatArray array, final boolean ascending) {
        // Descending order swaps the arguments: with 1.0 at a and 2.0 at b, ascending returns a
        // negative value and descending returns a positive one.
        return ascending ? (a, b) -> {
            return Float.compare(array.get(a), array.get(b));
        } : (a, b) -> {
            return Float.compare(array.get(b), array.get(a));
        };
    }

    public static GenericComparator getComparator(final float[] array, final boolean ascending) {
        return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), ascending);
    }

    public static GenericComparator getComparator(final float[] array, final Comparator comparator) {
        return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), comparator);
    }
}
