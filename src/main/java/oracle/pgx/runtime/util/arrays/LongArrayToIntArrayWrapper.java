/*
 * Presents a LongArray as an IntArray by forwarding each call to the wrapped array. Writes widen
 * int values to long and reads narrow them back to int. Freeing, closing and locking all act on
 * the wrapped array, so the wrapper holds no memory of its own.
 */
package oracle.pgx.runtime.util.arrays;

/**
 * Implementation of {@link oracle.pgx.runtime.util.arrays.IntArray}
 * which wraps a {@link oracle.pgx.runtime.util.arrays.LongArray}.
 */
public class LongArrayToIntArrayWrapper implements IntArray {
    private final LongArray array;

    public LongArrayToIntArrayWrapper(LongArray array) {
        this.array = array;
    }

    @Override
    public void free() {
        this.array.free();
    }

    @Override
    public void close() {
        this.array.close();
    }

    @Override
    public long length() {
        return array.length();
    }

    @Override
    public Class<?> getElementType() {
        return IntArray.ELEMENT_TYPE;
    }

    @Override
    public void lock() {
        this.array.lock();
    }

    @Override
    public boolean tryLock() {
        return this.array.tryLock();
    }

    @Override
    public void unlock() {
        this.array.unlock();
    }

    @Override
    public int get(final long idx) {
        // Throws ArithmeticException when the stored long lies outside the int range, e.g. 1L <<
        // 32, rather than returning its low 32 bits.
        return Math.toIntExact(this.array.get(idx));
    }

    @Override
    public void set(final long idx, final int value) {
        // The int widens to long without loss, so any int value can be stored.
        this.array.set(idx, value);
    }

    @Override
    public boolean compareAndSet(final long idx, final int oldVal, final int newVal) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntArray clone() {
        // Wraps a copy of the wrapped array, so the clone can be written or freed on its own.
        return new LongArrayToIntArrayWrapper(this.array.clone());
    }

    @Override
    public boolean isAllocated() {
        return this.array.isAllocated();
    }

    @Override
    public long getSizeInBytes() {
        // Reports the backing long storage, which is larger than the length times the int size
        // that IntArray's default would give.
        return array.getSizeInBytes();
    }
}
