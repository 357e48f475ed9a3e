/*
 * Declares a long-indexed Long array that can hold nulls, with both nullable and primitive reads
 * and a null test.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface NullableLongArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = Long.class;

    Long getNullable(long index);

    long get(long index);

    void set(long index, Long value);

    boolean isNull(long index);

    @Override
    default Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    @Override
    default long getSizeInBytes() {
        // Adds length() / 8 bytes, one null bit per element, rounded down: 20 elements add 2.
        return length() * UnsafeUtils.SIZE_OF_Long + length() / 8;
    }

}
