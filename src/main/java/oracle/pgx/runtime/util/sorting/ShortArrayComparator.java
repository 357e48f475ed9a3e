package oracle.pgx.runtime.util.sorting;

import java.util.Comparator;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.ShortArray;

/**
 * Helper class that provides an {@link GenericComparator} for a given {@link ShortArray}.
 *
 */
public class ShortArrayComparator {

    /**
     * Method which returns a {@link GenericComparator} for a given {@code ShortArray} and a given short
     * {@link Comparator}.
     *
     * @param array      a short array
     * @param comparator a object comparator
     * @return a suitable {@link GenericComparator} which will compare entries of a given array at given indexes.
     */
    public static GenericComparator getComparator(ShortArray array, Comparator comparator) {
        // A null comparator falls back to natural short order.
        if (comparator == null) {
            return (a, b) -> Short.compare(array.get(a), array.get(b));
        } else {
            // The short values are boxed for the object comparator, which must accept Short
            // arguments.
            return (a, b) -> comparator.compare(array.get(a), array.get(b));
        }
    }

    /**
     * Method which returns a {@link GenericComparator} for a given {@code ShortArray}.
     *
     * @param array a short array
     * @return a suitable {@link GenericComparator} which will compare entries of a given array at given indexes.
     */
    public static GenericComparator getComparator(ShortArray array) {
        return (a, b) -> Short.compare(array.get(a), array.get(b));
    }

    /**
     * Method which returns a {@link GenericComparator} for a given {@code ShortArray}.
     *
     * @param array a short array
     * @return a suitable {@link GenericComparator} which will compare entries of a given array at given indexes.
     */
    public static GenericComparator getComparator(ShortArray array, boolean ascending) {
        // Descending order swaps the operands instead of negating the result, which would be wrong
        // for Integer.MIN_VALUE returns in general.
        return ascending
                ? (a, b) -> Short.compare(array.get(a), array.get(b))
                : (a, b) -> Short.compare(array.get(b), array.get(a));
    }

    /**
     * Method which returns a {@link GenericComparator} for a given {@code short[]}.
     *
     * @param array a short array
     * @return a suitable {@link GenericComparator} which will compare entries of a given array at given indexes.
     */
    public static GenericComparator getComparator(short[] array, boolean ascending) {
        // Plain short[] arrays are wrapped through the on-heap factory so they share the
        // ShortArray comparators above.
        return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), ascending);
    }

    /**
     * Method which returns a {@link GenericComparator} for a given {@code short[]} and a given short
     * {@link Comparator}.
     *
     * @param array      a short array
     * @param comparator a object comparator
     * @return a suitable {@link GenericComparator} which will compare entries of a given array at given indexes.
     */
    public static GenericComparator getComparator(short[] array, Comparator comparator) {
        return getComparator(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array), comparator);
    }
}
