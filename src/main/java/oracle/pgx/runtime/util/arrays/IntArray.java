/*
 * Declares a long-indexed int array that is also a lockable memory resource; implementations
 * supply element access, compare-and-set, cloning and allocation state, which the default methods
 * reuse.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface IntArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = Integer.TYPE;

    int get(long index);

    void set(long index, int value);

    boolean compareAndSet(long index, int expected, int newValue);

    IntArray clone();

    boolean isAllocated();

    @Override
    default Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    default int getValueAt(long address) {
        return get(address);
    }

    default void setValueAt(long address, int value) {
        set(address, value);
    }

    @Override
    default long getSizeInBytes() {
        // The byte size comes from the element count alone, so implementations with other backing
        // storage override it.
        return length() * UnsafeUtils.SIZE_OF_Int;
    }

}
