/*
 * Keeps LongDequeOrder's unique-element storage and behaviour, changing only how it is iterated
 * and copied: both iteration directions come back as an EdgeIterator built by
 * EdgeIterator.toEdgeIterator, and clone keeps the EdgeDequeOrder type.
 */
package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.longs.LongIterator;

import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.collection.MutableCollection;

/**
 * Implementation of a sequence with unique elements.
 */
public final class EdgeDequeOrder extends LongDequeOrder implements EdgeOrder, MutableCollection<Long> {

    public EdgeDequeOrder() {
        super();
    }

    public EdgeDequeOrder(int size) {
        super(size);
    }

    private EdgeDequeOrder(EdgeDequeOrder other) {
        super(other);
    }

    @Override
    public EdgeIterator iterator() {
        // Calls super.longIterator, not longIterator, because longIterator here calls iterator and
        // the two would recurse without end.
        return EdgeIterator.toEdgeIterator(super.longIterator());
    }

    @Override
    public EdgeIterator reverseIterator() {
        return EdgeIterator.toEdgeIterator(super.reverseIterator());
    }

    @Override
    public EdgeDequeOrder clone() {
        return new EdgeDequeOrder(this);
    }

    @Override
    public LongIterator longIterator() { // returns the edge iterator
        return iterator();
    }
}
