/*
 * Stores fixed-size records in one off-heap block of length * sizeOfEntry bytes, where each record
 * is reached by an index plus a byte offset inside it. The constructor sizes and allocates the
 * block and optionally zeroes it. Every typed get, set and compare-and-set then reads or writes at
 * base + index * sizeOfEntry + offset. doFree releases the block and unregisters it from the
 * factory's allocation tracker, after which no accessor may be used.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.MultiByteArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsafeMultiByteArray extends AbstractSynchronizedMemoryResource implements MultiByteArray, UnsafeArray {

	private static final Logger LOG = LoggerFactory.getLogger(UnsafeMultiByteArray.class);

	private final int sizeOfEntry;
	private final long address;
	private final long length;
	private final UnsafeDataStructureFactory unsafeDataStructureFactory;

	public UnsafeMultiByteArray(
			long length,
			int sizeOfEntry,
			Initialize initialize,
			UnsafeDataStructureFactory unsafeDataStructureFactory) {
		this.sizeOfEntry = sizeOfEntry;
		this.length = length;
		this.unsafeDataStructureFactory = unsafeDataStructureFactory;
		// length and sizeOfEntry must be assigned before allocate(), which reads both to size the
		// block.
		this.address = allocate();
		// Without ZERO_INIT the block keeps whatever bytes the allocator returned.
		if (initialize == Initialize.ZERO_INIT) {
			UnsafeDataStructureFactory.UNSAFE.setMemory(address, length * sizeOfEntry, (byte) 0);
		}
	}

	private long allocate() {
		long arrayAddress = UnsafeUtils.allocateMemory(length * sizeOfEntry);
		LOG.trace("Allocated {} entries of size {} @{}", length, sizeOfEntry, arrayAddress);
		return arrayAddress;
	}

	@Override
	public int getInt(long index, int offset) {
		// Example: with sizeOfEntry 16, index 3 and offset 8, this reads the int at base + 56. The
		// caller keeps offset plus the field width within sizeOfEntry.
		return UnsafeDataStructureFactory.UNSAFE.getInt(address + index * sizeOfEntry + offset);
	}

	@Override
	public long getLong(long index, int offset) {
		return UnsafeDataStructureFactory.UNSAFE.getLong(address + index * sizeOfEntry + offset);
	}

	@Override
	public double getDouble(long index, int offset) {
		return UnsafeDataStructureFactory.UNSAFE.getDouble(address + index * sizeOfEntry + offset);
	}

	@Override
	public void setInt(long index, int offset, int value) {
		UnsafeDataStructureFactory.UNSAFE.putInt(address + index * sizeOfEntry + offset, value);
	}

	@Override
	public void setLong(long index, int offset, long value) {
		UnsafeDataStructureFactory.UNSAFE.putLong(address + index * sizeOfEntry + offset, value);
	}

	@Override
	public void setDouble(long index, int offset, double value) {
		UnsafeDataStructureFactory.UNSAFE.putDouble(address + index * sizeOfEntry + offset, value);
	}

	@Override
	public boolean compareAndSetInt(long idx, int offset, int oldVal, int newVal) {
		// A null base object makes the address absolute, so the swap acts atomically on native
		// memory. It returns false and writes nothing when the current value differs from oldVal.
		return UnsafeDataStructureFactory.UNSAFE.compareAndSwapInt(null, address + idx * sizeOfEntry + offset, oldVal, newVal);
	}

	@Override
	public boolean compareAndSetLong(long idx, int offset, long oldVal, long newVal) {
		return UnsafeDataStructureFactory.UNSAFE.compareAndSwapLong(null, address + idx * sizeOfEntry + offset, oldVal, newVal);
	}

	@Override
	public int getSizeOfEntry() {
		return sizeOfEntry;
	}

	@Override
	public long getAddressOf(long idx) {
		// idx may equal length, which yields the address just past the last record.
		assert 0 <= idx && idx <= length : idx;
		return address + idx * sizeOfEntry;
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	public Class<?> getElementType() {
		// Records are raw bytes with no single Java type, and null is reported here.
		return null;
	}

	@Override
	public long getIncrement() {
		return sizeOfEntry;
	}

	@Override
	public long getIndexOf(long address) {
		assert this.address <= address && address <= this.address + length * sizeOfEntry : address;
		// Integer division maps any address inside a record down to that record's index. For
		// example, with sizeOfEntry 16, base + 50 gives 3.
		return (address - this.address) / sizeOfEntry;
	}

	@Override
	public UnsafeMultiByteArray clone() {
		// The clone gets its own block of the same shape and the bytes are copied wholesale, so
		// later writes to one array do not show in the other.
		UnsafeMultiByteArray clone = new UnsafeMultiByteArray(length, sizeOfEntry, Initialize.ZERO_INIT, unsafeDataStructureFactory);
		UnsafeDataStructureFactory.UNSAFE.copyMemory(address, clone.address, length * sizeOfEntry);
		return clone;
	}

	@Override
	protected void doFree() {
		UnsafeUtils.freeMemory(address, getAllocatedBytes());
		// The tracker entry is removed here, right after the memory is freed.
		unsafeDataStructureFactory.getAllocationTracker().unregisterResource(this);
		LOG.trace("Freed " + getAllocatedBytes() + " bytes @" + address);
	}

	@Override
	public long getAllocatedBytes() {
		return length * sizeOfEntry;
	}

	@Override
	public long getBaseAddress() {
		return address;
	}

}
