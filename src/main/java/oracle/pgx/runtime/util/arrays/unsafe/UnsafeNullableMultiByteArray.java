/*
 * Pairs an UnsafeMultiByteArray of records with an AtomicLongBitSet null mask and hands both to
 * the nullable base class.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.arrays.AbstractNullableMultiByteArray;
import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

class UnsafeNullableMultiByteArray extends AbstractNullableMultiByteArray {

	UnsafeNullableMultiByteArray(UnsafeMultiByteArray dataArray, AtomicLongBitSet nullArray) {
		super(dataArray, nullArray);
	}

}
