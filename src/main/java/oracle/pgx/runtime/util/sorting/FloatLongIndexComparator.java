/*
 * Compares two long indices by the float values stored there using Float.compare, where -0.0 ranks
 * below 0.0; the float[] constructor hands the array to a new JavaFloatArray.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.impl.JavaFloatArray;

final class FloatLongIndexComparator extends AbstractLongIndexComparator {

    // CHECKSTYLE:OFF
    private final FloatArray data;
    // CHECKSTYLE:ON

    public FloatLongIndexComparator(float[] dest) {
        this.data = new JavaFloatArray(dest);
    }

    public FloatLongIndexComparator(FloatArray data) {
        this.data = data;
    }

    @Override
    protected int dataCompare(long o1, long o2) {
        return Float.compare(data.get(o1), data.get(o2));
    }
}
