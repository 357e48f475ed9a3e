package oracle.pgx.runtime.property.index;

import oracle.pgx.common.Measurable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.collections.lists.BigLongList;

/**
 * An index on a GmProperty.
 */
public interface GmPropertyIndex<E> extends SynchronizedMemoryResource, Measurable {
    /**
     * Search a value of type E in the property index
     *
     * @param property the property value to search for
     * @return collection of node/edge ids
     */
    BigLongList search(E property);

    /**
     * Returns the property of this PropertyIndex.
     *
     * @return the property of this PropertyIndex
     */
    GmProperty<?> getProperty();
}
