/*
 * Property whose values are GmCollection objects, read and written by long index.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.runtime.collection.GmCollection;

public interface GmCollectionProperty<E extends GmCollection> extends GmProperty<E> {
    E get(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, E val);
}
