/*
 * Presents a ShortArray through the IntArray interface, so an int-typed caller can use half the
 * memory. get widens each short to an int. set narrows each int to a short. length, isAllocated
 * and close pass through to the short array. free, the lock methods, compareAndSet and clone throw
 * UnsupportedOperationException, and getElementType reports int.
 */
package oracle.pgx.runtime.bfs.util;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.ShortArray;

public final class ShortArrayWrapper implements IntArray {

    private final ShortArray content;

    public ShortArrayWrapper(long size, Initialize initialize, DataStructureFactory dataStructureFactory) {
        content = dataStructureFactory.allocateShortArray(size, initialize);
    }

    @Override
    public int get(long index) {
        return this.content.get(index);
    }

    @Override
    public void set(long index, int value) {
        // The assert only runs when assertions are enabled. Without it, the cast keeps the low 16
        // bits, so 40000 is stored and read back as -25536.
        assert (value >= Short.MIN_VALUE) && (value <= Short.MAX_VALUE);
        this.content.set(index, (short) value);
    }


    @Override
    public void free() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        this.content.close();
    }

    @Override
    public void lock() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean tryLock() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unlock() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean compareAndSet(long idx, int expectedValue, int newValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntArray clone() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long length() {
        return this.content.length();
    }

    @Override
    public boolean isAllocated() {
        return this.content.isAllocated();
    }

    @Override
    public Class<?> getElementType() {
        // This reports int, not short, to match the interface the wrapper presents.
        return int.class;
    }
}
