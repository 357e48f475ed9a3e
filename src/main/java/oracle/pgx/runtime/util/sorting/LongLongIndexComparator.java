package oracle.pgx.runtime.util.sorting;

import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.impl.JavaLongArray;

/**
 * Helper class that is used to compare array entries by index, so that
 * the entries of a value array can be sorted without changing the array itself.

 */
final class LongLongIndexComparator extends AbstractLongIndexComparator {

    private final LongArray data;

    /**
     * Construct a comparator, with the array this comparator compares with.
     *
     * @param dest array used for values
     */
    public LongLongIndexComparator(long[] dest) {
        // Wraps the given long[] so both constructors compare through the same LongArray accessor.
        data = new JavaLongArray(dest);
    }

    /**
     * Construct a comparator, with the array this comparator compares with.
     *
     * @param data array used for values
     */
    public LongLongIndexComparator(LongArray data) {
        this.data = data;
    }

    @Override
    protected int dataCompare(long o1, long o2) {
        // Indexes are longs here, so arrays beyond the int range can be compared; the values are
        // ordered with Long.compare, avoiding subtraction overflow.
        return Long.compare(data.get(o1), data.get(o2));
    }
}
