/*
 * Declares a byte array indexed by long, with compare-and-set and clone, that reports byte.class
 * as its element type. getValueAt and setValueAt forward to get and set.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface ByteArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = byte.class;

    byte get(final long index);

    void set(final long index, final byte value);

    boolean compareAndSet(final long index, final byte expect, final byte newValue);

    ByteArray clone();

    @Override
    boolean isAllocated();

    @Override
    default Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    default byte getValueAt(final long index) {
        return get(index);
    }

    default void setValueAt(final long index, final byte value) {
        set(index, value);
    }

    @Override
    default long getSizeInBytes() {
        // Counts element storage only: length times UnsafeUtils.SIZE_OF_Byte.
        return length() * UnsafeUtils.SIZE_OF_Byte;
    }
}
