/*
 * Declares a long-indexed Byte array that can hold nulls, with both nullable and primitive reads
 * and a null test.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface NullableByteArray extends ArrayInterface, SynchronizedMemoryResource {

    Class<?> ELEMENT_TYPE = Byte.class;

    Byte getNullable(long index);
    byte get(long index);
    void set(long index, Byte value);

    boolean isNull(long index);

    @Override
    default Class<?> getElementType() {
        return ELEMENT_TYPE;
    }

    @Override
    default long getSizeInBytes() {
        // Adds length() / 8 bytes, one null bit per element, rounded down: 20 elements add 2.
        return length() * UnsafeUtils.SIZE_OF_Byte + length() / 8;
    }
}
