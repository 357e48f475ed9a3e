/*
 * Base contract for indexed property storage: generic boxed GET and SET, range fill, range copy
 * from another property of the same element type, size, type and cloning. It also counts as a
 * measurable and synchronized memory resource.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.SynchronizedMemoryResource;

public interface GmProperty<E> extends Measurable, SynchronizedMemoryResource, Cloneable {
    E GET(long globalVertexId);

    void SET(long globalVertexId, E val);

    void fill(E val, long from, long to);

    long size();

    /**
     * Defaults to 0, so only implementations that override it report another dimension.
     */
    default int getDimension() {
        return 0;
    }

    void copy(long index, GmProperty<E> other, long srcFrom, long len);

    PropertyType getType();

    GmProperty<E> clone();
}
