/*
 * Keeps a fixed number of floats in one block of native memory, where element i sits at the base
 * address plus i times the element size. Construction allocates the block and then zeroes it,
 * leaves it untouched, or copies a heap float[] into it. Elements are reached by index through get
 * and set, or by raw address through getAddressOf, getValueAt and setValueAt, stepping
 * getIncrement bytes at a time. clone makes a second native block through the same factory. doFree
 * releases this block and unregisters the array from the factory's allocation tracker.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import static oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory.UNSAFE;

import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.Initialize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UnsafeFloatArray extends AbstractSynchronizedMemoryResource implements
        UnsafeArray, FloatArray {

    private static final Logger LOG = LoggerFactory.getLogger(UnsafeFloatArray.class);

    private static final long DATA_TYPE_SIZE = UnsafeUtils.SIZE_OF_Float;
    private static final int ARRAY_OFFSET = UnsafeDataStructureFactory.FLOAT_ARRAY_OFFSET;

    private final long arrayAddress;
    /**
     * Counts elements, not bytes; the block spans length * DATA_TYPE_SIZE bytes.
     */
    private final long length;

    private final UnsafeDataStructureFactory unsafeDataStructureFactory;

    UnsafeFloatArray(long size, Initialize initialize, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        this.length = size;
        this.unsafeDataStructureFactory = unsafeDataStructureFactory;
        this.arrayAddress = allocate();

        if (initialize == Initialize.ZERO_INIT) {
            UnsafeDataStructureFactory.UNSAFE.setMemory(arrayAddress, size * DATA_TYPE_SIZE, (byte) 0);
        }
    }

    UnsafeFloatArray(float[] array, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        this.length = array.length;
        this.unsafeDataStructureFactory = unsafeDataStructureFactory;
        this.arrayAddress = allocate();

        // The source offset ARRAY_OFFSET skips the heap array object's header so that copying
        // starts at element 0; a zero-length array copies no bytes.
        UnsafeDataStructureFactory.UNSAFE.copyMemory(array, ARRAY_OFFSET, null, arrayAddress, length * DATA_TYPE_SIZE);
    }

    private long allocate() {
        long arrayAddress = UnsafeUtils.allocateMemory(length * DATA_TYPE_SIZE);
        LOG.trace(
                "Allocated {} floats @{}",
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
    public float get(long idx) {
        assert isAllocated();
        assert 0 <= idx && idx < length : idx;
        return UNSAFE.getFloat(null, arrayAddress + idx * DATA_TYPE_SIZE);
    }

    /**
     * With 4-byte elements, index 5 writes to arrayAddress + 20. The bounds check is an assertion
     * only, so an index outside [0, length) is not stopped when assertions are off.
     */
    @Override
    public void set(long idx, float value) {
        assert isAllocated();
        assert 0 <= idx && idx < length : idx;
        UNSAFE.putFloat(null, arrayAddress + idx * DATA_TYPE_SIZE, value);
    }

    @Override
    public long length() {
        return length;
    }

    public void fill(float val, long fromPos, long toPos) {
        assert isAllocated() : isAllocated();
        assert 0 <= fromPos && toPos <= length : fromPos + ", " + toPos;

        for (long i = fromPos; i < toPos; i++) {
            UNSAFE.putFloat(null, arrayAddress + i * DATA_TYPE_SIZE, val);
        }
    }

    /**
     * The copy is requested without zeroing because the following copyMemory overwrites all of its
     * bytes; the clone has its own block and must be freed on its own.
     */
    @Override
    public UnsafeFloatArray clone() {
        assert isAllocated();

        UnsafeFloatArray clone = unsafeDataStructureFactory.allocateFloatArray(length, Initialize.NO_INIT);
        UNSAFE.copyMemory(arrayAddress, clone.arrayAddress, length * DATA_TYPE_SIZE);

        return clone;
    }

    /**
     * The address and byte count given to freeMemory are the same ones allocate() used, since
     * length never changes.
     */
    @Override protected void doFree() {
        UnsafeUtils.freeMemory(arrayAddress, getAllocatedBytes());
        unsafeDataStructureFactory.getAllocationTracker().unregisterResource(this);
        LOG.trace("Freed {} floats @{}", length, arrayAddress);
    }

    @Override public long getAllocatedBytes() {
        return length * DATA_TYPE_SIZE;
    }

    @Override public boolean compareAndSet(long idx, float oldVal, float newVal) {
        return UnsafeUtils.compareAndSet(null, getAddressOf(idx), oldVal, newVal);
    }

    /**
     * idx == length is allowed and gives the end address of the block, for use as a loop limit.
     */
    @Override public long getAddressOf(long idx) {
        assert 0 <= idx && idx <= length : idx;
        return arrayAddress + idx * DATA_TYPE_SIZE;
    }

    /**
     * Valid addresses are arrayAddress + k * getIncrement() for k in [0, length); an address
     * between two elements passes the assertion but does not point at an element start.
     */
    @Override public float getValueAt(long address) {
        assert isAllocated();
        assert arrayAddress <= address && address < arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        return UNSAFE.getFloat(null, address);
    }

    @Override public void setValueAt(long address, float value) {
        assert isAllocated();
        assert arrayAddress <= address && address < arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        UNSAFE.putFloat(null, address, value);
    }

    @Override public long getIncrement() {
        return DATA_TYPE_SIZE;
    }

    @Override public long getIndexOf(long address) {
        assert arrayAddress <= address && address <= arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        return (address - arrayAddress) / DATA_TYPE_SIZE;
    }

    public UnsafeDataStructureFactory getDataStructureFactory() {
        return unsafeDataStructureFactory;
    }
}
