package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * A collection specialized for storing vertices
 * Those are stored as primitive type {@code int}
 * It extends {@code IntCollection}.
 *
 * @see IntCollection
 */
public interface VertexCollection extends IntCollection {
    @Override
    public VertexIterator iterator();

    // The type-specific int iterator is the vertex iterator itself
    @Override
    public default IntIterator intIterator() {
        // Both iteration views share one object, so the vertex iterator must also implement
        // IntIterator; iterator() and intIterator() walk the same elements in the same order.
        return iterator();
    }
}
