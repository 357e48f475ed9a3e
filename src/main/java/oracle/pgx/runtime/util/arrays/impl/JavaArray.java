package oracle.pgx.runtime.util.arrays.impl;

import oracle.pgx.runtime.util.arrays.ArrayInterface;

/**
 * Implementations here return the backing array itself, not a copy.
 */
public interface JavaArray<T> extends ArrayInterface {
    /**
     * Returns the underlying Java array.
     *
     * @return the encapsulated Java array
     */
    T getJavaArray();
}
