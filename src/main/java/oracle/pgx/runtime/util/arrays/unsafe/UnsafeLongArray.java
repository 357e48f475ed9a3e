/*
 * Holds the longs in one block of native memory, where element i is found at the base address plus
 * i times the element size. Construction allocates the block and then zeroes it, leaves it as
 * allocated, or fills it from a heap long[]. Elements are reached by index through get and set, or
 * by address through getAddressOf, getValueAt and setValueAt, advancing getIncrement bytes per
 * element. doFree releases the block and unregisters the array from its factory's allocation
 * tracker.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import static oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory.UNSAFE;

import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Off-heap implementation of {@link LongArray}.
 */
public final class UnsafeLongArray extends AbstractSynchronizedMemoryResource implements
        UnsafeArray, LongArray {

    private static final Logger LOG = LoggerFactory.getLogger(UnsafeLongArray.class);

    private static final long DATA_TYPE_SIZE = UnsafeUtils.SIZE_OF_Long;
    private static final int ARRAY_OFFSET = UnsafeDataStructureFactory.LONG_ARRAY_OFFSET;

    private final long arrayAddress;
    private final long length;

    private final UnsafeDataStructureFactory unsafeDataStructureFactory;

    /**
     * size is an element count; the block takes size * DATA_TYPE_SIZE bytes, computed in long
     * arithmetic.
     */
    UnsafeLongArray(long size, Initialize initialize, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        this.length = size;
        this.unsafeDataStructureFactory = unsafeDataStructureFactory;
        this.arrayAddress = allocate();

        // Only ZERO_INIT clears the memory; with any other value the elements hold whatever the
        // allocator returned until they are set.
        if (initialize == Initialize.ZERO_INIT) {
            UnsafeDataStructureFactory.UNSAFE.setMemory(arrayAddress, size * DATA_TYPE_SIZE, (byte) 0);
        }
    }

    UnsafeLongArray(long[] array, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        this.length = array.length;
        this.unsafeDataStructureFactory = unsafeDataStructureFactory;
        this.arrayAddress = allocate();

        // Copies the whole heap array, starting at ARRAY_OFFSET where element 0 begins inside the
        // array object, into the newly allocated native block.
        UnsafeDataStructureFactory.UNSAFE.copyMemory(array, ARRAY_OFFSET, null, arrayAddress, length * DATA_TYPE_SIZE);
    }

    private long allocate() {
        long arrayAddress = UnsafeUtils.allocateMemory(length * DATA_TYPE_SIZE);
        LOG.trace(
                "Allocated {} longs @{}",
                length,
                arrayAddress
        );
        return arrayAddress;
    }

    @Override
    public long getBaseAddress() {
        return arrayAddress;
    }

    @Override
    public long get(long idx) {
        assert isAllocated();
        assert 0 <= idx && idx < length : idx;
        return UNSAFE.getLong(null, arrayAddress + idx * DATA_TYPE_SIZE);
    }

    /**
     * With 8-byte elements, index 4 is stored at arrayAddress + 32. The range assertion is the
     * only bounds check, so callers must keep idx in [0, length).
     */
    @Override
    public void set(long idx, long value) {
        assert isAllocated();
        assert 0 <= idx && idx < length : idx;
        UNSAFE.putLong(null, arrayAddress + idx * DATA_TYPE_SIZE, value);
    }

    @Override
    public long length() {
        return length;
    }

    /**
     * Each position in [fromPos, toPos) gets val, one element per loop step; toPos itself is not
     * written.
     */
    public void fill(long val, long fromPos, long toPos) {
        assert isAllocated() : isAllocated();
        assert 0 <= fromPos && toPos <= length : fromPos + ", " + toPos;

        for (long i = fromPos; i < toPos; i++) {
            UNSAFE.putLong(null, arrayAddress + i * DATA_TYPE_SIZE, val);
        }
    }

    @Override public UnsafeLongArray clone() {
        assert isAllocated();

        // The new array comes from the same factory, so it has its own block and its own lifetime,
        // separate from this one.
        UnsafeLongArray clone = unsafeDataStructureFactory.allocateLongArray(length, Initialize.NO_INIT);
        UNSAFE.copyMemory(arrayAddress, clone.arrayAddress, length * DATA_TYPE_SIZE);

        return clone;
    }

    /**
     * freeMemory gets the byte size from getAllocatedBytes, which equals the size allocate()
     * requested because length is final.
     */
    @Override protected void doFree() {
        UnsafeUtils.freeMemory(arrayAddress, getAllocatedBytes());
        unsafeDataStructureFactory.getAllocationTracker().unregisterResource(this);
        LOG.trace("Freed {} longs @{}", length, arrayAddress);
    }

    @Override public long getAllocatedBytes() {
        return length * DATA_TYPE_SIZE;
    }

    @Override public boolean compareAndSet(long idx, long oldVal, long newVal) {
        return UnsafeUtils.compareAndSet(null, getAddressOf(idx), oldVal, newVal);
    }

    /**
     * idx == length passes the check and gives the one-past-end address, which serves as an end
     * limit but does not point at an element.
     */
    @Override public long getAddressOf(long idx) {
        assert 0 <= idx && idx <= length : idx;
        return arrayAddress + idx * DATA_TYPE_SIZE;
    }

    @Override public long getValueAt(long address) {
        assert isAllocated();
        assert arrayAddress <= address && address < arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        return UNSAFE.getLong(null, address);
    }

    @Override public void setValueAt(long address, long value) {
        assert isAllocated();
        assert arrayAddress <= address && address < arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        UNSAFE.putLong(null, address, value);
    }

    @Override public long getIncrement() {
        return DATA_TYPE_SIZE;
    }

    /**
     * Accepts addresses up to and including the end address, which maps to length; with 8-byte
     * elements arrayAddress + 17 truncates to index 2.
     */
    @Override public long getIndexOf(long address) {
        assert arrayAddress <= address && address <= arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        return (address - arrayAddress) / DATA_TYPE_SIZE;
    }

    public UnsafeDataStructureFactory getDataStructureFactory() {
        return unsafeDataStructureFactory;
    }
}
