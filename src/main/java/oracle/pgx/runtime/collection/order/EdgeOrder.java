package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;

/**
 * Interface for a sequence with unique long elements.
 */
public interface EdgeOrder extends EdgeSequence, LongOrder, EdgeCollection {
    @Override
    EdgeOrder clone();
}
