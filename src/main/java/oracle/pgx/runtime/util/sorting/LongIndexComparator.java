package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.impl.JavaLongArray;

/**
 * Helper class that is used to compare array entries by index, so that
 * the entries of a value array can be sorted without changing the array itself.

 */
final class LongIndexComparator extends AbstractIndexComparator {

    private final LongArray data;

    /**
     * Construct a comparator, with the array this comparator compares with.
     *
     * @param dest array used for values
     */
    public LongIndexComparator(long[] dest) {
        // Wraps the given long[] so both constructors compare through the same LongArray accessor.
        data = new JavaLongArray(dest);
    }

    /**
     * Construct a comparator, with the array this comparator compares with.
     *
     * @param data array used for values
     */
    public LongIndexComparator(LongArray data) {
        this.data = data;
    }

    @Override
    protected int dataCompare(int o1, int o2) {
        // The int indexes are widened to long only to match the LongArray accessor; the values
        // themselves are ordered with Long.compare, so no subtraction overflow can occur.
        return Long.compare(data.get((long) o1), data.get((long) o2));
    }
}
