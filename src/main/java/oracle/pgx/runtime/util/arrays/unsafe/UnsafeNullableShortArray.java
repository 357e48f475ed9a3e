/*
 * Pairs an UnsafeShortArray of values with an AtomicLongBitSet null mask and hands both to the
 * nullable base class.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.arrays.AbstractNullableShortArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class UnsafeNullableShortArray extends AbstractNullableShortArray {

	UnsafeNullableShortArray(UnsafeShortArray dataArray, AtomicLongBitSet nullArray) {
		super(dataArray, nullArray);
	}

}
