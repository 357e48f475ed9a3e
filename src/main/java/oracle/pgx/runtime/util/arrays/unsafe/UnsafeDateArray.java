/*
 * Stores Dates off-heap as their millisecond time values in an UnsafeLongArray and delegates
 * length, memory, addressing, locking and release to it. A null written in is stored as 0, and
 * each read builds a new Date from the stored value, so null comes back as the Date for time 0.
 * Changing a returned Date does not change what is stored.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import java.util.Date;

import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;

public class UnsafeDateArray implements GenericArray<Date>, UnsafeArray {
    private final UnsafeLongArray backendArray;

    UnsafeDateArray(long size, Initialize initialize, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        backendArray = new UnsafeLongArray(size, initialize, unsafeDataStructureFactory);
    }

    UnsafeDateArray(Date[] array, UnsafeDataStructureFactory unsafeDataStructureFactory) {
        // NO_INIT is enough here because the loop below writes every slot from 0 to array.length -
        // 1.
        backendArray = new UnsafeLongArray(array.length, Initialize.NO_INIT, unsafeDataStructureFactory);
        for (int i = 0; i < array.length; i++) {
            backendArray.set(i, dateToLong(array[i]));
        }
    }

    private UnsafeDateArray(UnsafeLongArray backendArray) {
        this.backendArray = backendArray;
    }

    private static long dateToLong(Date date) {
        // Maps null to 0, the same value a zero-initialized slot holds.
        return date == null ? 0 : date.getTime();
    }

    @Override
    public long getBaseAddress() {
        return backendArray.getBaseAddress();
    }

    @Override
    public void close() {
        backendArray.close();
    }

    @Override
    public long length() {
        return backendArray.length();
    }

    @Override
    public Class<?> getElementType() {
        return Date.class;
    }

    @Override
    public void free() {
        backendArray.free();
    }

    @Override
    public boolean isAllocated() {
        return backendArray.isAllocated();
    }

    @Override
    public long getAllocatedBytes() {
        return backendArray.getAllocatedBytes();
    }

    @Override
    public long getSizeInBytes() {
        // Reports the same figure as getAllocatedBytes, which comes from the backing array.
        return getAllocatedBytes();
    }

    @Override
    public Date get(long idx) {
        long timeValue = backendArray.get(idx);
        // A new Date is built on every call, so callers get independent objects.
        return new Date(timeValue);
    }

    @Override
    public Date get(long idx, Class<Date> expectedClass) {
        return get(idx);
    }

    @Override
    public void set(long idx, Date value) {
        backendArray.set(idx, dateToLong(value));
    }

    @Override
    public UnsafeDateArray clone() {
        // Wraps whatever the backing array's clone returns, through the private constructor.
        return new UnsafeDateArray(backendArray.clone());
    }

    public void fill(Date val, long fromIndex, long toIndex) {
        // The Date is converted once, with null becoming 0, and the range semantics are those of
        // the backing array's fill.
        backendArray.fill(dateToLong(val), fromIndex, toIndex);
    }

    @Override
    public long getAddressOf(long idx) {
        return backendArray.getAddressOf(idx);
    }

    @Override
    public long getIncrement() {
        return backendArray.getIncrement();
    }

    @Override
    public Class<Date> getGenericClass() {
        return Date.class;
    }

    @Override
    public void lock() {
        backendArray.lock();
    }

    @Override
    public boolean tryLock() {
        return backendArray.tryLock();
    }

    @Override
    public void unlock() {
        backendArray.unlock();
    }

    public UnsafeLongArray getBackingArray() {
        return backendArray;
    }

}
