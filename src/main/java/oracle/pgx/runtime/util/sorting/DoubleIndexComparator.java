/*
 * Compares two int indices by the double values stored at those positions, using Double.compare,
 * so NaN sorts after every other value and -0.0 sorts before 0.0.
 */
package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.impl.JavaDoubleArray;

final class DoubleIndexComparator extends AbstractIndexComparator {

    // CHECKSTYLE:OFF
    private final DoubleArray data;
    // CHECKSTYLE:ON

    public DoubleIndexComparator(double[] dest) {
        this.data = new JavaDoubleArray(dest);
    }

    public DoubleIndexComparator(DoubleArray data) {
        this.data = data;
    }

    @Override
    protected int dataCompare(int o1, int o2) {
        return Double.compare(data.get((long) o1), data.get((long) o2));
    }

}
