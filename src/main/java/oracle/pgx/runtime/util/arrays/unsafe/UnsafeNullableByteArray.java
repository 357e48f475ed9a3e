/*
 * Pairs an UnsafeByteArray of values with an AtomicLongBitSet null mask and hands both to the
 * nullable base class.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.arrays.AbstractNullableByteArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public final class UnsafeNullableByteArray extends AbstractNullableByteArray {

	UnsafeNullableByteArray(UnsafeByteArray dataArray, AtomicLongBitSet nullArray) {
		super(dataArray, nullArray);
	}

}
