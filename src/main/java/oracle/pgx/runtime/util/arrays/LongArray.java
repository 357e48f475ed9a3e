/*
 * Declares a long-indexed long array that is also a lockable memory resource; implementations
 * supply element access, compare-and-set, cloning and allocation state, which the default methods
 * reuse.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface LongArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = Long.TYPE;

    long get(long index);

    void set(long index, long value);

    boolean compareAndSet(long index, long expected, long newValue);

    LongArray clone();

    boolean isAllocated();

    @Override
    default Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    default long getValueAt(long address) {
        return get(address);
    }

    default void setValueAt(long address, long value) {
        set(address, value);
    }

    @Override
    default long getSizeInBytes() {
        // The byte size comes from the element count alone, so implementations with other backing
        // storage override it.
        return length() * UnsafeUtils.SIZE_OF_Long;
    }

}
