/*
 * Adds null tracking to a MultiByteArray, whose entries each hold several int, long or double
 * fields read at an offset within the entry. An AtomicLongBitSet indexed by entry flags nulls.
 * Nullable getters and setters hand ArrayUtils a lambda that captures the offset, so the helpers
 * only deal with the index. Primitive getters check the bitset and throw on a flagged entry. Size,
 * length, element type, allocation and locking come from the wrapped array.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.bitset.AtomicLongBitSet;

public abstract class AbstractNullableMultiByteArray implements NullableMultiByteArray {
    /**
     * One bit per entry index, not per field: every offset of an entry shares the same null flag.
     */
    private final AtomicLongBitSet bitSet;
    private final MultiByteArray array;

    public AbstractNullableMultiByteArray(MultiByteArray array, AtomicLongBitSet bitSet) {
        this.array = array;
        this.bitSet = bitSet;
    }

    @Override
    public Integer getNullableInt(long index, int offset) {
        // The lambda closes over offset, so the helper can call it with just the index, the same
        // shape as for single-value arrays.
        return ArrayUtils.nullableGetter(bitSet, index, idx -> array.getInt(idx, offset));
    }

    @Override
    public int getInt(long index, int offset) {
        // The check uses index only, so reading any field of an entry flagged null throws,
        // whatever the offset.
        if (bitSet.get(index)) {
            throw new IllegalArgumentException("Null value accessed in primitive array");
        }
        return array.getInt(index, offset);
    }

    @Override
    public Long getNullableLong(long index, int offset) {
        return ArrayUtils.nullableGetter(bitSet, index, idx -> array.getLong(idx, offset));
    }

    @Override
    public long getLong(long index, int offset) {
        if (bitSet.get(index)) {
            throw new IllegalArgumentException("Null value accessed in primitive array");
        }
        return array.getLong(index, offset);
    }

    @Override
    public Double getNullableDouble(long index, int offset) {
        return ArrayUtils.nullableGetter(bitSet, index, idx -> array.getDouble(idx, offset));
    }

    @Override
    public double getDouble(long index, int offset) {
        if (bitSet.get(index)) {
            throw new IllegalArgumentException("Null value accessed in primitive array");
        }
        return array.getDouble(index, offset);
    }

    @Override
    public void setInt(long index, int offset, Integer value) {
        // Because nullness is tracked per entry, a null or non-null write through one field
        // affects the flag seen by reads of every other field in the same entry.
        ArrayUtils.nullableSetter(bitSet, index, value, (idx, elem) -> array.setInt(idx, offset, elem));
    }

    @Override
    public void setLong(long index, int offset, Long value) {
        ArrayUtils.nullableSetter(bitSet, index, value, (idx, elem) -> array.setLong(idx, offset, elem));
    }

    @Override
    public void setDouble(long index, int offset, Double value) {
        ArrayUtils.nullableSetter(bitSet, index, value, (idx, elem) -> array.setDouble(idx, offset, elem));
    }

    /**
     * Bytes per entry as reported by the wrapped array; the offsets given to the accessors are
     * positions inside it.
     */
    @Override
    public int getSizeOfEntry() {
        return array.getSizeOfEntry();
    }

    @Override
    public boolean isNull(long index) {
        return bitSet.get(index);
    }

    @Override
    public void free() {
        // The bitset is released before the array in both free and close.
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
    public Class<?> getElementType() {
        return array.getElementType();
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
