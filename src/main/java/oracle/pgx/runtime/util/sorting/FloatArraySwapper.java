/*
 * Builds fastutil BigSwapper callbacks that exchange the entries at two long indices of a
 * FloatArray. The swap can also move a parallel IntArray or LongArray, so paired values stay
 * aligned when a big-array sort reorders the floats. Overloads taking plain Java arrays convert
 * them through the on-heap factory and delegate to the typed-array overloads.
 */
package oracle.pgx.runtime.util.sorting;

import it.unimi.dsi.fastutil.BigSwapper;

import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Holds several variants of big swapping primitives used by our arrays.
 *
 */
public abstract class FloatArraySwapper {

    public static BigSwapper getSwapper(final float[] array1, final int[] array2) {
        return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
                          DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2));
    }

    public static BigSwapper getSwapper(final FloatArray array1, final IntArray array2) {
        return (long a, long b) -> {
            final float tmp1 = array1.get(a);
            final int tmp2 = array2.get(a);
            array1.set(a, array1.get(b));
            array2.set(a, array2.get(b));
            array1.set(b, tmp1);
            array2.set(b, tmp2);
        };
    }

    public static BigSwapper getSwapper(final float[] array1, final long[] array2) {
        return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1),
                          DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array2));
    }

    public static BigSwapper getSwapper(final FloatArray array1, final LongArray array2) {
        // Both old values at a are saved before either array is overwritten. When a == b, every
        // write restores the same value, so nothing changes.
        return (long a, long b) -> {
            final float tmp1 = array1.get(a);
            final long tmp2 = array2.get(a);
            array1.set(a, array1.get(b));
            array2.set(a, array2.get(b));
            array1.set(b, tmp1);
            array2.set(b, tmp2);
        };
    }

    /**
     * Converts the array through the on-heap factory and returns the single-array swapper below.
     */
    public static BigSwapper getSwapper(final float[] array1) {
        return getSwapper(DataStructureFactoryUtils.ON_HEAP_FACTORY.convert(array1));
    }

    public static BigSwapper getSwapper(final FloatArray array) {
        return (long a, long b) -> {
            final float tmp = array.get(a);
            array.set(a, array.get(b));
            array.set(b, tmp);
        };
    }

}
