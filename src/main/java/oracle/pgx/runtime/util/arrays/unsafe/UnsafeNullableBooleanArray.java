/*
 * Pairs an UnsafeBooleanArray of values with an AtomicLongBitSet null mask and hands both to the
 * nullable base class.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.arrays.AbstractNullableBooleanArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

class UnsafeNullableBooleanArray extends AbstractNullableBooleanArray {

    UnsafeNullableBooleanArray(UnsafeBooleanArray dataArray, AtomicLongBitSet nullArray) {
        super(dataArray, nullArray);
    }

}
