/*
 * Declares a long-indexed Integer array that can hold nulls, with both nullable and primitive
 * reads and a null test.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface NullableIntArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = Integer.class;

    Integer getNullable(long index);

    int get(long index);

    void set(long index, Integer value);

    boolean isNull(long index);

    @Override
    default Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    @Override
    default long getSizeInBytes() {
        // Adds length() / 8 bytes, one null bit per element, rounded down: 20 elements add 2.
        return length() * UnsafeUtils.SIZE_OF_Int + length() / 8;
    }
}
