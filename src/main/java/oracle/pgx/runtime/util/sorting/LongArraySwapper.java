package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Helper class that provides {@link BigSwapper} implementations for different combinations of
 * primitive long arrays.
 *
 */
public abstract class LongArraySwapper {

    /**
     * Method which returns a {@link BigSwapper} for {@code long[]} and {@code int[]}.
     * @param array1 a long array
     * @param array2 an int array
     * @return a suitable {@link BigSwapper} which will swap entries of array1 and array2 at given indexes
     */
    public static BigSwapper getSwapper(long[] array1, int[] array2) {
        // The long[] and int[] are wrapped through the on-heap factory so one LongArray/IntArray
        // implementation serves both plain arrays and wrapped arrays.
        return getSwapper(
                DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
                DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2)
        );
    }

    /**
     * Method which returns a {@link BigSwapper} for {@code LongArray} and {@code IntArray}.
     * @param array1 a long array
     * @param array2 an int array
     * @return a suitable {@link BigSwapper} which will swap entries of array1 and array2 at given indexes
     */
    public static BigSwapper getSwapper(LongArray array1, IntArray array2) {
        // Both arrays are permuted in lockstep, so an entry of array2 stays paired with the entry
        // of array1 at the same index. Both values at a are saved before anything is overwritten;
        // if a equals b the swap leaves both arrays unchanged.
        return (a, b) -> {
            long tmp1 = array1.get(a);
            int tmp2 = array2.get(a);

            array1.set(a, array1.get(b));
            array2.set(a, array2.get(b));

            array1.set(b, tmp1);
            array2.set(b, tmp2);
        };
    }

    /**
     * Method which returns a {@link BigSwapper} for {@code long[]} and {@code long[]}.
     * @param array1 a long array
     * @param array2 another long array
     * @return a suitable {@link BigSwapper} which will swap entries of array1 and array2 at given indexes
     */
    public static BigSwapper getSwapper(long[] array1, long[] array2) {
        return getSwapper(
                DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
                DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2)
        );
    }

    /**
     * Method which returns a {@link BigSwapper} for {@code LongArray} and {@code LongArray}.
     * @param array1 a long array
     * @param array2 another long array
     * @return a suitable {@link BigSwapper} which will swap entries of array1 and array2 at given indexes
     */
    public static BigSwapper getSwapper(LongArray array1, LongArray array2) {
        // Same lockstep swap as the long/int variant, so keys in array1 and payloads in array2
        // keep their pairing while the sorter reorders by index.
        return (a, b) -> {
            long tmp1 = array1.get(a);
            long tmp2 = array2.get(a);

            array1.set(a, array1.get(b));
            array2.set(a, array2.get(b));

            array1.set(b, tmp1);
            array2.set(b, tmp2);
        };
    }

    /**
     * Method which returns a {@link BigSwapper} for {@code long[]}.
     * @param array1 a long array
     * @return a suitable {@link BigSwapper} which will swap entries of array1 at given indexes
     */
    public static BigSwapper getSwapper(long[] array1) {
        return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1));
    }

    /**
     * Method which returns a {@link BigSwapper} for {@code LongArray}.
     * @param array a long array
     * @return a suitable {@link BigSwapper} which will swap entries of array at given indexes
     */
    public static BigSwapper getSwapper(LongArray array) {
        // Single-array swap: the value at a is saved in a temporary before being overwritten by
        // the value at b.
        return (a, b) -> {
            long tmp = array.get(a);
            array.set(a, array.get(b));
            array.set(b, tmp);
        };
    }
}
