package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.MemoryResource;

/**
 * Common contract for long-indexed lists whose storage may live outside the Java heap.
 */
public interface BigList extends MemoryResource, Measurable, Cloneable {
    void clear();

    boolean isEmpty();

    /**
     * Returns the current size.
     *
     * @return size
     */
    long size();

    /**
     * Reallocates the list to given capacity. The current elements
     * are kept in place.
     *
     * @param newCapacity the new capacity
     */
    void reserve(long newCapacity);

    /**
     * Resize the list to newSize elements, reallocating as needed.
     *
     * @param newSize size of new list
     * @param zeroed whether to initialize new memory
     */
    void resize(long newSize, boolean zeroed);

    /**
     * Swaps 2 elements
     */
    void swap(long a, long b);

    /**
     * Creates a deep copy of this list
     *
     * @return deep copy of this list
     */
    BigList clone();

    @Override
    long getSizeInBytes();
}
