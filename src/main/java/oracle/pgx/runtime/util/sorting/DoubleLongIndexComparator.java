/*
 * Compares two long indices by the double values stored there, using Double.compare, so NaN ranks
 * above every number; the double[] constructor passes the array to a new JavaDoubleArray.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.impl.JavaDoubleArray;

final class DoubleLongIndexComparator extends AbstractLongIndexComparator {

    // CHECKSTYLE:OFF
    private final DoubleArray data;
    // CHECKSTYLE:ON

    public DoubleLongIndexComparator(double[] dest) {
        this.data = new JavaDoubleArray(dest);
    }

    public DoubleLongIndexComparator(DoubleArray data) {
        this.data = data;
    }

    @Override
    protected int dataCompare(long o1, long o2) {
        return Double.compare(data.get(o1), data.get(o2));
    }
}
