package oracle.pgx.runtime.collection.sequence;

import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.collection.MutableCollection;

/**
 * A dynamic array of edges based on {@link LongArrayList}, storing the edges in their internal {@code long}
 * representation.
 */
public final class EdgeArrayList extends LongArrayList implements EdgeSequence, MutableCollection<Long> {

    /**
     * Creates a collection with default capacity.
     */
    public EdgeArrayList() {
        super();
    }

    /**
     * Creates a collection with an initial capacity.
     *
     * @param size the initial capacity
     */
    public EdgeArrayList(int size) {
        super(size);
    }

    /**
     * Creates a deep clone of {@code other}.
     *
     * @param other the data structure to be cloned
     */
    private EdgeArrayList(EdgeArrayList other) {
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
    public EdgeArrayList clone() {
        // Uses the private copy constructor so that the clone is an EdgeArrayList and not a plain
        // LongArrayList.
        return new EdgeArrayList(this);
    }
}
