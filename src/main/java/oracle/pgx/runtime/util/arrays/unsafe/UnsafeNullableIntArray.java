/*
 * Pairs an UnsafeIntArray of values with an AtomicLongBitSet null mask and hands both to the
 * nullable base class.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.arrays.AbstractNullableIntArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class UnsafeNullableIntArray extends AbstractNullableIntArray {

    UnsafeNullableIntArray(UnsafeIntArray dataArray, AtomicLongBitSet nullArray) {
        super(dataArray, nullArray);
    }

}
