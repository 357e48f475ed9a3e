/*
 * Declares a boolean array indexed by long, with a clone. getValueAt and setValueAt forward to get
 * and set, and the byte size is length times UnsafeUtils.SIZE_OF_Boolean.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface BooleanArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = boolean.class;

    boolean get(final long index);

    void set(final long index, final boolean value);

    BooleanArray clone();

    default boolean getValueAt(final long index) {
        return get(index);
    }

    default void setValueAt(final long index, final boolean value) {
        set(index, value);
    }

    @Override
    default long getSizeInBytes() {
        return length() * UnsafeUtils.SIZE_OF_Boolean;
    }
}
