/*
 * Holds a fixed number of short values in off-heap memory from UnsafeUtils, with each element at
 * addr + idx * DATA_TYPE_SIZE. One constructor allocates and optionally zeroes the block, and the
 * other copies an on-heap short[] into it in one call. Index-based get and set, and raw-address
 * getValueAt and setValueAt, assert that the array is still allocated and the position is in
 * range. fill and clone use the same layout, and doFree releases the block and unregisters it from
 * the factory's allocation tracker.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.ShortArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UnsafeShortArray extends AbstractSynchronizedMemoryResource
		implements
			UnsafeArray,
			ShortArray {

	private static final Logger LOG = LoggerFactory.getLogger(UnsafeShortArray.class);

	private static final long DATA_TYPE_SIZE = UnsafeUtils.SIZE_OF_Short;

	/**
	 * This is the byte offset of the first element inside a short[] object, which is where the
	 * bulk heap-to-native copy starts reading.
	 */
	private static final int ARRAY_OFFSET = UnsafeDataStructureFactory.SHORT_ARRAY_OFFSET;

	private final long addr;
	private final long length;
	private final UnsafeDataStructureFactory unsafeDataStructureFactory;

	UnsafeShortArray(long size, Initialize initialize, UnsafeDataStructureFactory unsafeDataStructureFactory) {
		this.length = size;
		this.unsafeDataStructureFactory = unsafeDataStructureFactory;
		// length must be assigned before allocate(), which reads it to size the block.
		this.addr = allocate();
		if (initialize == Initialize.ZERO_INIT) {
			UnsafeDataStructureFactory.UNSAFE.setMemory(addr, size * DATA_TYPE_SIZE, (byte) 0);
		}
	}

	UnsafeShortArray(short[] array, UnsafeDataStructureFactory unsafeDataStructureFactory) {
		this.length = array.length;
		this.unsafeDataStructureFactory = unsafeDataStructureFactory;
		this.addr = allocate();
		// The Java array with ARRAY_OFFSET is the source, and null with addr is the native
		// destination. This copies all length shorts in a single call.
		UnsafeDataStructureFactory.UNSAFE.copyMemory(array, ARRAY_OFFSET, null, addr, length * DATA_TYPE_SIZE);
	}

	private long allocate() {
		long arrayAddress = UnsafeUtils.allocateMemory(length * DATA_TYPE_SIZE);
		LOG.trace("Allocated {} shorts @{}", length, arrayAddress);
		return arrayAddress;
	}

	@Override
	public long getBaseAddress() {
		return addr;
	}

	@Override
	public short get(long idx) {
		assert isAllocated();
		// Valid indices run from 0 to length - 1. These checks run only when assertions are
		// enabled.
		assert 0 <= idx && idx < length : idx;
		return UnsafeDataStructureFactory.UNSAFE.getShort(null, addr + idx * DATA_TYPE_SIZE);
	}

	@Override
	public void set(long idx, short value) {
		assert isAllocated();
		assert 0 <= idx && idx < length : idx;
		UnsafeDataStructureFactory.UNSAFE.putShort(null, addr + idx * DATA_TYPE_SIZE, value);
	}

	@Override
	public long length() {
		return length;
	}

	public void fill(short val, long fromPos, long toPos) {
		assert isAllocated() : isAllocated();
		assert 0 <= fromPos && toPos <= this.length : fromPos + ", " + toPos;
		// Writes one short at a time over the half-open range [fromPos, toPos). When fromPos >=
		// toPos, nothing is written.
		for (long i = fromPos; i < toPos; i++) {
			UnsafeDataStructureFactory.UNSAFE.putShort(null, addr + (i * DATA_TYPE_SIZE), val);
		}
	}

	@Override
	public UnsafeShortArray clone() {
		assert isAllocated();
		UnsafeShortArray clone =
				unsafeDataStructureFactory.allocateShortArray(length, Initialize.NO_INIT);
		UnsafeDataStructureFactory.UNSAFE.copyMemory(addr, clone.addr, length * DATA_TYPE_SIZE);
		return clone;
	}

	@Override
	protected void doFree() {
		UnsafeUtils.freeMemory(addr, getAllocatedBytes());
		unsafeDataStructureFactory.getAllocationTracker().unregisterResource(this);
		LOG.trace("Freed {} shorts @{}", length, addr);
	}

	@Override
	public long getAllocatedBytes() {
		return length * DATA_TYPE_SIZE;
	}

	@Override
	public boolean compareAndSet(long idx, short oldVal, short newVal) {
		// getAddressOf turns idx into an absolute address before the atomic swap, which returns
		// false if the slot no longer holds oldVal.
		return UnsafeUtils.compareAndSet(null, getAddressOf(idx), oldVal, newVal);
	}

	@Override
	public long getAddressOf(long idx) {
		// idx equal to length is allowed and yields the address one past the last element.
		assert 0 <= idx && idx <= this.length : idx;
		return addr + (idx * DATA_TYPE_SIZE);
	}

	@Override
	public short getValueAt(long address) {
		assert isAllocated();
		// address must lie inside the block, with the end address excluded.
		assert addr <= address && address < addr + length * DATA_TYPE_SIZE : addr + ", " + address;
		return UnsafeDataStructureFactory.UNSAFE.getShort(null, address);
	}

	@Override
	public void setValueAt(long address, short value) {
		assert isAllocated();
		assert addr <= address && address < addr + length * DATA_TYPE_SIZE : addr + ", " + address;
		UnsafeDataStructureFactory.UNSAFE.putShort(null, address, value);
	}

	@Override
	public long getIncrement() {
		return DATA_TYPE_SIZE;
	}

	@Override
	public long getIndexOf(long address) {
		assert addr <= address && address <= addr + length * DATA_TYPE_SIZE : addr + ", " + address;
		// If DATA_TYPE_SIZE is 2, addr + 10 maps to index 5, and the end address maps to length.
		return (address - addr) / DATA_TYPE_SIZE;
	}

	public UnsafeDataStructureFactory getDataStructureFactory() {
		return unsafeDataStructureFactory;
	}

}
