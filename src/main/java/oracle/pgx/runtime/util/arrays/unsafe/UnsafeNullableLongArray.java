/*
 * Pairs an UnsafeLongArray of values with an AtomicLongBitSet null mask and hands both to the
 * nullable base class.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.arrays.AbstractNullableLongArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class UnsafeNullableLongArray extends AbstractNullableLongArray {

    UnsafeNullableLongArray(UnsafeLongArray dataArray, AtomicLongBitSet nullArray) {
        super(dataArray, nullArray);
    }

}
