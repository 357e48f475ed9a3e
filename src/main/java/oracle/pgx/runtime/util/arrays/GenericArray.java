/*
 * Declares an array of E references indexed by long; its byte size counts one reference slot per
 * element, not the objects referred to.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public interface GenericArray<E> extends ArrayInterface, SynchronizedMemoryResource {

    E get(final long index);

    E get(final long index, Class<E> type);

    void set(final long index, final E value);

    GenericArray<E> clone();

    Class<E> getGenericClass();

    @Override
    default long getSizeInBytes() {
        return length() * UnsafeUtils.SIZE_OF_Reference;
    }
}
