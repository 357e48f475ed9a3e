/*
 * Specializes the int deque order for vertex ids, keeping its set-plus-deque storage and changing
 * only the iterator types and the clone result.
 */
package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.ints.IntIterator;

import oracle.pgx.runtime.collection.MutableCollection;
import oracle.pgx.runtime.collection.VertexIterator;

public final class VertexDequeOrder extends IntDequeOrder implements VertexOrder, MutableCollection<Integer> {

    public VertexDequeOrder() {
        super();
    }

    public VertexDequeOrder(int size) {
        super(size);
    }

    private VertexDequeOrder(VertexDequeOrder other) {
        super(other);
    }

    @Override
    public VertexIterator iterator() {
        return VertexIterator.toVertexIterator(super.intIterator());
    }

    @Override
    public VertexIterator reverseIterator() {
        return VertexIterator.toVertexIterator(super.reverseIterator());
    }

    @Override
    public VertexDequeOrder clone() {
        return new VertexDequeOrder(this);
    }

    /**
     * for compatibility with super {@link IntOrder} of {@link IntDequeOrder}
     */
    @Override
    public IntIterator intIterator() {
        // The vertex iterator reaches the stored order through super.intIterator(), which stops
        // this override and iterator() from calling each other without end.
        return iterator();
    }
}
