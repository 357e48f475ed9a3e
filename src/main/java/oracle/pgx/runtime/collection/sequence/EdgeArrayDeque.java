package oracle.pgx.runtime.collection.sequence;

import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.collection.MutableCollection;

/**
 * A double-ended queue of edges based on {@link LongArrayDeque}, storing the edges in their internal {@code long}
 * representation.
 */
public final class EdgeArrayDeque extends LongArrayDeque implements EdgeSequence, MutableCollection<Long> {

    /**
     * Creates a collection with default capacity.
     */
    public EdgeArrayDeque() {
        super();
    }

    /**
     * Creates a collection with an initial capacity.
     *
     * @param size the initial capacity
     */
    public EdgeArrayDeque(int size) {
        super(size);
    }

    /**
     * Creates a deep clone of {@code other}.
     *
     * @param other the data structure to be cloned
     */
    private EdgeArrayDeque(EdgeArrayDeque other) {
        super(other);
    }

    @Override
    public EdgeIterator iterator() {
        // Presents the inherited long iterator as an EdgeIterator to match the narrowed return
        // type in EdgeSequence.
        return EdgeIterator.toEdgeIterator(super.iterator());
    }

    @Override
    public EdgeIterator reverseIterator() {
        return EdgeIterator.toEdgeIterator(super.reverseIterator());
    }

    @Override
    public EdgeArrayDeque clone() {
        // Uses the private copy constructor so that the clone is an EdgeArrayDeque and not a plain
        // LongArrayDeque.
        return new EdgeArrayDeque(this);
    }
}
