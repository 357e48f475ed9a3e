/*
 * Declares a long-indexed Boolean array that can hold nulls, with both nullable and primitive
 * reads and a null test.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface NullableBooleanArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = Boolean.class;

    Boolean getNullable(long index);

    boolean get(long index);

    void set(long index, Boolean value);

    boolean isNull(long index);

    @Override
    default Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    @Override
    default long getSizeInBytes() {
        // Adds length() / 8 bytes, one bit per element for nulls, rounded down: 20 elements add 2.
        return length() * UnsafeUtils.SIZE_OF_Boolean + length() / 8;
    }
}
