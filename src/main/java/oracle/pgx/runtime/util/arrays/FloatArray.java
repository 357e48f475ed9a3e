/*
 * Declares a float array indexed by long, with compare-and-set and clone, that reports float.class
 * as its element type. getValueAt and setValueAt forward to get and set.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface FloatArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = float.class;

    float get(final long index);

    void set(final long index, final float value);

    boolean compareAndSet(final long index, final float expect, final float newValue);

    FloatArray clone();

    @Override
    boolean isAllocated();

    @Override
    default Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    default float getValueAt(final long index) {
        return get(index);
    }

    default void setValueAt(final long index, final float value) {
        set(index, value);
    }

    @Override
    default long getSizeInBytes() {
        // Counts element storage only: length times UnsafeUtils.SIZE_OF_Float.
        return length() * UnsafeUtils.SIZE_OF_Float;
    }
}
