/*
 * Adds null tracking to a DoubleArray: an AtomicLongBitSet flags null indices, and the values stay
 * in the wrapped array. Nullable get and set go through ArrayUtils helpers that receive the bitset
 * and the array accessor. The primitive get checks the bitset before reading. Length, allocation
 * and locking are passed straight to the array.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public abstract class AbstractNullableDoubleArray implements NullableDoubleArray {
    protected final DoubleArray array;
    private final AtomicLongBitSet bitSet;

    public AbstractNullableDoubleArray(DoubleArray array, AtomicLongBitSet bitSet) {
        this.array = array;
        this.bitSet = bitSet;
    }

    @Override
    public Double getNullable(long idx) {
        return ArrayUtils.nullableGetter(bitSet, idx, array::get);
    }

    @Override
    public double get(long idx) {
        // A set bit means null, which a primitive double cannot carry, so this throws instead of
        // returning the stored slot.
        if (bitSet.get(idx)) {
            throw new IllegalArgumentException("Null value accessed in primitive array");
        }
        return array.get(idx);
    }

    @Override
    public void set(long idx, Double value) {
        ArrayUtils.nullableSetter(bitSet, idx, value, array::set);
    }

    @Override
    public boolean isNull(long idx) {
        return bitSet.get(idx);
    }

    @Override
    public void free() {
        // Both free and close release the bitset before the wrapped array.
        bitSet.close();
        array.free();
    }

    @Override
    public void close() {
        bitSet.close();
        array.close();
    }

    @Override
    public boolean isAllocated() {
        return array.isAllocated();
    }

    @Override
    public long length() {
        return array.length();
    }

    @Override
    public void lock() {
        array.lock();
    }

    @Override
    public boolean tryLock() {
        return array.tryLock();
    }

    @Override
    public void unlock() {
        array.unlock();
    }
}
