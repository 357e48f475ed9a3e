/*
 * Keeps a fixed number of ints in one block of native memory, where element i sits at the base
 * address plus i times the element size. The constructors allocate the block and then zero it,
 * leave it as allocated, or copy a heap int[] into it. Elements are read and written by index
 * through get and set, or by address through getAddressOf, getValueAt and setValueAt, with
 * getIncrement giving the step between elements. compareAndSet turns an index into an address
 * before the atomic update. doFree releases the memory and unregisters the array from the
 * factory's allocation tracker.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import static oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory.UNSAFE;

import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UnsafeIntArray extends AbstractSynchronizedMemoryResource implements
        UnsafeArray, IntArray {

    private static final Logger LOG = LoggerFactory.getLogger(UnsafeIntArray.class);

    private static final long DATA_TYPE_SIZE = UnsafeUtils.SIZE_OF_Int;
    private static final int ARRAY_OFFSET = UnsafeDataStructureFactory.INT_ARRAY_OFFSET;

    private final long arrayAddress;
    private final long length;

    private final UnsafeDataStructureFactory unsafeDataStructureFactory;

    UnsafeIntArray(long size, Initialize initialize, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        this.length = size;
        this.unsafeDataStructureFactory = unsafeDataStructureFactory;
        // allocate() reads the length field, so the field must be set on the line before this one.
        this.arrayAddress = allocate();

        // Zeroing covers size * DATA_TYPE_SIZE bytes, all of them, so every int starts at 0;
        // otherwise the contents are undefined.
        if (initialize == Initialize.ZERO_INIT) {
            UnsafeDataStructureFactory.UNSAFE.setMemory(arrayAddress, size * DATA_TYPE_SIZE, (byte) 0);
        }
    }

    UnsafeIntArray(int[] array, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        this.length = array.length;
        this.unsafeDataStructureFactory = unsafeDataStructureFactory;
        this.arrayAddress = allocate();

        UnsafeDataStructureFactory.UNSAFE.copyMemory(array, ARRAY_OFFSET, null, arrayAddress, length * DATA_TYPE_SIZE);
    }

    private long allocate() {
        long arrayAddress = UnsafeUtils.allocateMemory(length * DATA_TYPE_SIZE);
        LOG.trace(
                "Allocated {} ints @{}",
                length,
                arrayAddress
        );
        return arrayAddress;
    }

    @Override
    public long getBaseAddress() {
        return arrayAddress;
    }

    /**
     * With 4-byte elements, index 2 reads from arrayAddress + 8. The checks on allocation and
     * range run only when assertions are enabled.
     */
    @Override
    public int get(long idx) {
        assert isAllocated();
        assert 0 <= idx && idx < length : idx;
        return UNSAFE.getInt(null, arrayAddress + idx * DATA_TYPE_SIZE);
    }

    @Override
    public void set(long idx, int value) {
        assert isAllocated();
        assert 0 <= idx && idx < length : idx;
        UNSAFE.putInt(null, arrayAddress + idx * DATA_TYPE_SIZE, value);
    }

    @Override
    public long length() {
        return length;
    }

    /**
     * Writes val into [fromPos, toPos), excluding toPos; an empty or reversed range leaves the
     * memory unchanged.
     */
    public void fill(int val, long fromPos, long toPos) {
        assert isAllocated() : isAllocated();
        assert 0 <= fromPos && toPos <= length : fromPos + ", " + toPos;

        for (long i = fromPos; i < toPos; i++) {
            UNSAFE.putInt(null, arrayAddress + i * DATA_TYPE_SIZE, val);
        }
    }

    @Override
    public UnsafeIntArray clone() {
        assert isAllocated();

        // Allocated with NO_INIT because copyMemory then overwrites every byte of the new block.
        UnsafeIntArray clone = unsafeDataStructureFactory.allocateIntArray(length, Initialize.NO_INIT);
        UNSAFE.copyMemory(arrayAddress, clone.arrayAddress, length * DATA_TYPE_SIZE);

        return clone;
    }

    @Override protected void doFree() {
        UnsafeUtils.freeMemory(arrayAddress, getAllocatedBytes());
        unsafeDataStructureFactory.getAllocationTracker().unregisterResource(this);
        LOG.trace("Freed {} ints @{}", length, arrayAddress);
    }

    @Override public long getAllocatedBytes() {
        return length * DATA_TYPE_SIZE;
    }

    /**
     * The address comes from getAddressOf, so the operation acts on the element at idx, and the
     * atomic compare-and-swap itself is delegated to UnsafeUtils.
     */
    @Override public boolean compareAndSet(long idx, int oldVal, int newVal) {
        return UnsafeUtils.compareAndSet(null, getAddressOf(idx), oldVal, newVal);
    }

    @Override public long getAddressOf(long idx) {
        assert 0 <= idx && idx <= length : idx;
        return arrayAddress + idx * DATA_TYPE_SIZE;
    }

    @Override public int getValueAt(long address) {
        assert isAllocated();
        assert arrayAddress <= address && address < arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        return UNSAFE.getInt(null, address);
    }

    @Override public void setValueAt(long address, int value) {
        assert isAllocated();
        assert arrayAddress <= address && address < arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        UNSAFE.putInt(null, address, value);
    }

    @Override public long getIncrement() {
        return DATA_TYPE_SIZE;
    }

    /**
     * Reverses getAddressOf: subtracts the base and divides by the element size, truncating; with
     * 4-byte elements arrayAddress + 13 maps to index 3, and the end address maps to length.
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
