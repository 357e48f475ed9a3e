/*
 * Produces Setter callbacks that copy the element at source index ai into target index bi. This
 * works for a float array alone, or paired with an int or long array so that both move together.
 * FloatArray overloads use the long indices directly, while float[] overloads cast both indices to
 * int before indexing.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Small utility class providing methods for building Setters for float arrays
 */
public class FloatArraySetter {
    /**
     * Private, so the static factory methods are the only way to use this class.
     */
    private FloatArraySetter() {
        // Should never happen
    }

    public static GenericSorterContext.Setter getSetter(final FloatArray a1, final IntArray a2, final FloatArray b1, final IntArray b2) {
        // The target index comes first: called with (3, 7), it sets b1 at 3 to a1 at 7 and b2 at 3
        // to a2 at 7.
        return (long bi, long ai) -> {
            b1.set(bi, a1.get(ai));
            b2.set(bi, a2.get(ai));
        };
    }

    public static GenericSorterContext.Setter getSetter(final float[] a1, final int[] a2, final float[] b1, final int[] b2) {
        return (long bi, long ai) -> {
            b1[(int)bi] = a1[(int)ai];
            b2[(int)bi] = a2[(int)ai];
        };
    }

    public static GenericSorterContext.Setter getSetter(final FloatArray a1, final LongArray a2, final FloatArray b1, final LongArray b2) {
        return (long bi, long ai) -> {
            b1.set(bi, a1.get(ai));
            b2.set(bi, a2.get(ai));
        };
    }

    public static GenericSorterContext.Setter getSetter(final float[] a1, final long[] a2, final float[] b1, final long[] b2) {
        return (long bi, long ai) -> {
            b1[(int)bi] = a1[(int)ai];
            b2[(int)bi] = a2[(int)ai];
        };
    }

    public static GenericSorterContext.Setter getSetter(final float[] s, final float[] t) {
        return (long bi, long ai) -> {
            t[(int)bi] = s[(int)ai];
        };
    }

    public static GenericSorterContext.Setter getSetter(final FloatArray s, final FloatArray t) {
        return (long bi, long ai) -> {
            t.set(bi, s.get(ai));
        };
    }

}
