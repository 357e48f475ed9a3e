/*
 * Pairs an UnsafeFloatArray of values with an AtomicLongBitSet null mask and hands both to the
 * nullable base class.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.arrays.AbstractNullableFloatArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class UnsafeNullableFloatArray extends AbstractNullableFloatArray {

    UnsafeNullableFloatArray(UnsafeFloatArray dataArray, AtomicLongBitSet nullArray) {
        super(dataArray, nullArray);
    }

}
