/*
 * Presents an IntArray as a LongArray by forwarding each call to the wrapped array. Reads widen
 * int values to long and writes narrow long values to int. Freeing, closing and locking all act on
 * the wrapped array, so the wrapper holds no memory of its own.
 */
package oracle.pgx.runtime.util.arrays;

/**
 * Implementation of {@link oracle.pgx.runtime.util.arrays.LongArray}
 * which wraps a {@link oracle.pgx.runtime.util.arrays.IntArray}.
 */
public class IntArrayToLongArrayWrapper implements LongArray {
    private final IntArray array;

    public IntArrayToLongArrayWrapper(IntArray array) {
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
        return LongArray.ELEMENT_TYPE;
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
    public long get(final long idx) {
        return this.array.get(idx);
    }

    @Override
    public void set(final long idx, final long value) {
        // Math.toIntExact throws ArithmeticException for values outside the int range, e.g.
        // 2147483648L, so nothing is stored instead of a truncated value.
        this.array.set(idx, Math.toIntExact(value));
    }

    @Override
    public boolean compareAndSet(final long idx, final long oldVal, final long newVal) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LongArray clone() {
        // Wraps a copy of the wrapped array, so the clone can be written or freed on its own.
        return new IntArrayToLongArrayWrapper(this.array.clone());
    }

    @Override
    public boolean isAllocated() {
        return this.array.isAllocated();
    }

    @Override
    public long getSizeInBytes() {
        // Reports the wrapped int storage, not the length times the long size that LongArray's
        // default would give.
        return array.getSizeInBytes();
    }
}
