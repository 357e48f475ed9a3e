package oracle.pgx.runtime.collection.sequence;

import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.EdgeIterator;

/**
 * An {@code EdgeSequence} is an ordered collection of Edges, much like a {@link java.util.List}.
 * Additionally, elements can be added and removed at both ends, as well as read from both ends, which makes the
 * collection equivalent to a double-ended queue. Elements can thus be pushed, popped (this is the same as removal)
 * and peeked (this is the same as reading the element).
 * Elements keep the order in which they were inserted.
 *
 * @see LongSequence
 */
public interface EdgeSequence extends LongSequence, EdgeCollection {

    /**
     * Returns a deep copy of this data structure.
     *
     * @return a deep copy of this data structure
     */
    @Override
    EdgeSequence clone();

    /**
     * Returns an iterator that iterates this collection in reverse order.
     *
     * @return a read-only unmodifiable reverse iterator on this collection
     */
    @Override
    EdgeIterator reverseIterator();
}
