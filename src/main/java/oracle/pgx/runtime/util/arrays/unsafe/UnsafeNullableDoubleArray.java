/*
 * Pairs an UnsafeDoubleArray of values with an AtomicLongBitSet null mask and hands both to the
 * nullable base class.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.arrays.AbstractNullableDoubleArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class UnsafeNullableDoubleArray extends AbstractNullableDoubleArray {

    UnsafeNullableDoubleArray(UnsafeDoubleArray dataArray, AtomicLongBitSet nullArray) {
        super(dataArray, nullArray);
    }

}
