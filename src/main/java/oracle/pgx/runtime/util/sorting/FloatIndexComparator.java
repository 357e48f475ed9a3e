/*
 * Compares two int indices by the float values stored at those positions. Each index is widened to
 * long for the FloatArray lookup, and Float.compare is used, so NaN sorts last.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.impl.JavaFloatArray;

final class FloatIndexComparator extends AbstractIndexComparator {

    // CHECKSTYLE:OFF
    private final FloatArray data;
    // CHECKSTYLE:ON

    public FloatIndexComparator(float[] dest) {
        this.data = new JavaFloatArray(dest);
    }

    public FloatIndexComparator(FloatArray data) {
        this.data = data;
    }

    @Override
    protected int dataCompare(int o1, int o2) {
        return Float.compare(data.get((long) o1), data.get((long) o2));
    }

}
