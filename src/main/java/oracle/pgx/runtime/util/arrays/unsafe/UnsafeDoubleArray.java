/*
 * Keeps a fixed number of doubles in one block of native memory outside the Java heap. Each
 * element lives at the base address plus its index times the element size. The package-private
 * constructors allocate the block and then zero it, leave it as allocated, or fill it from a heap
 * double[]. Callers reach elements either by index through get and set, or by raw address through
 * getAddressOf, getValueAt and setValueAt, moving getIncrement bytes per element. doFree gives the
 * block back and removes the array from the factory's allocation tracker; accessors assert the
 * array is still allocated.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import static oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory.UNSAFE;

import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.Initialize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UnsafeDoubleArray extends AbstractSynchronizedMemoryResource implements
        UnsafeArray, DoubleArray {

    private static final Logger LOG = LoggerFactory.getLogger(UnsafeDoubleArray.class);

    private static final long DATA_TYPE_SIZE = UnsafeUtils.SIZE_OF_Double;
    private static final int ARRAY_OFFSET = UnsafeDataStructureFactory.DOUBLE_ARRAY_OFFSET;

    private final long arrayAddress;
    private final long length;

    private final UnsafeDataStructureFactory unsafeDataStructureFactory;

    UnsafeDoubleArray(long size, Initialize initialize, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        // length must be assigned before allocate() runs, because allocate() sizes the block from
        // this field.
        this.length = size;
        this.unsafeDataStructureFactory = unsafeDataStructureFactory;
        this.arrayAddress = allocate();

        // Under any other Initialize value the block keeps whatever bytes the allocator left, so
        // each element must be written before it is read.
        if (initialize == Initialize.ZERO_INIT) {
            UnsafeDataStructureFactory.UNSAFE.setMemory(arrayAddress, size * DATA_TYPE_SIZE, (byte) 0);
        }
    }

    UnsafeDoubleArray(double[] array, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        this.length = array.length;
        this.unsafeDataStructureFactory = unsafeDataStructureFactory;
        this.arrayAddress = allocate();

        // Copies length * DATA_TYPE_SIZE bytes into the native block, starting at ARRAY_OFFSET,
        // which is where element 0 begins inside the heap array object; an empty array copies
        // nothing.
        UnsafeDataStructureFactory.UNSAFE.copyMemory(array, ARRAY_OFFSET, null, arrayAddress, length * DATA_TYPE_SIZE);
    }

    private long allocate() {
        long arrayAddress = UnsafeUtils.allocateMemory(length * DATA_TYPE_SIZE);
        LOG.trace(
                "Allocated {} doubles @{}",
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
     * With 8-byte elements, index 3 reads from arrayAddress + 24. The range checks run only when
     * assertions are enabled, so callers must keep idx in [0, length).
     */
    @Override
    public double get(long idx) {
        assert isAllocated();
        assert 0 <= idx && idx < length : idx;
        return UNSAFE.getDouble(null, arrayAddress + idx * DATA_TYPE_SIZE);
    }

    @Override
    public void set(long idx, double value) {
        assert isAllocated();
        assert 0 <= idx && idx < length : idx;
        UNSAFE.putDouble(null, arrayAddress + idx * DATA_TYPE_SIZE, value);
    }

    @Override
    public long length() {
        return length;
    }

    /**
     * Fills the half-open range [fromPos, toPos) one element at a time; if fromPos >= toPos the
     * loop writes nothing.
     */
    public void fill(double val, long fromPos, long toPos) {
        assert isAllocated() : isAllocated();
        assert 0 <= fromPos && toPos <= length : fromPos + ", " + toPos;

        for (long i = fromPos; i < toPos; i++) {
            UNSAFE.putDouble(null, arrayAddress + i * DATA_TYPE_SIZE, val);
        }
    }

    @Override
    public UnsafeDoubleArray clone() {
        assert isAllocated();

        UnsafeDoubleArray clone = unsafeDataStructureFactory.allocateDoubleArray(length, Initialize.NO_INIT);
        UNSAFE.copyMemory(arrayAddress, clone.arrayAddress, length * DATA_TYPE_SIZE);

        return clone;
    }

    @Override protected void doFree() {
        UnsafeUtils.freeMemory(arrayAddress, getAllocatedBytes());
        unsafeDataStructureFactory.getAllocationTracker().unregisterResource(this);
        LOG.trace("Freed {} doubles @{}", length, arrayAddress);
    }

    @Override public long getAllocatedBytes() {
        return length * DATA_TYPE_SIZE;
    }

    @Override public boolean compareAndSet(long idx, double oldVal, double newVal) {
        return UnsafeUtils.compareAndSet(null, getAddressOf(idx), oldVal, newVal);
    }

    /**
     * idx may equal length, which gives the address just past the last element; it works as an end
     * bound for address loops but must not be read or written.
     */
    @Override public long getAddressOf(long idx) {
        assert 0 <= idx && idx <= length : idx;
        return arrayAddress + idx * DATA_TYPE_SIZE;
    }

    @Override public double getValueAt(long address) {
        assert isAllocated();
        assert arrayAddress <= address && address < arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        return UNSAFE.getDouble(null, address);
    }

    @Override public void setValueAt(long address, double value) {
        assert isAllocated();
        assert arrayAddress <= address && address < arrayAddress + length * DATA_TYPE_SIZE
                : arrayAddress + ", " + address;
        UNSAFE.putDouble(null, address, value);
    }

    @Override public long getIncrement() {
        return DATA_TYPE_SIZE;
    }

    /**
     * Also accepts the one-past-end address, which maps to length; the division truncates, so with
     * 8-byte elements arrayAddress + 20 maps to index 2.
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
