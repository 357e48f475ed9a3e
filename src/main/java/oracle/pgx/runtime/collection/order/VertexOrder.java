package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.sequence.VertexSequence;

/**
 * A {@link VertexOrder} is a {@link IntOrder}, {@link VertexSequence}, {@link VertexCollection}, where every vertex is only contained once.
 */
public interface VertexOrder extends IntOrder, VertexSequence, VertexCollection {
    /**
     * Narrows the return type so cloning keeps the vertex view.
     */
    @Override
    VertexOrder clone();
}
