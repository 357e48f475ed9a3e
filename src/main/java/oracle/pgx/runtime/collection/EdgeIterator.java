package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.longs.LongIterator;

/**
 * Primitive type specialized edge iterator. Edges are stored as primitive type {@code long}.
 */
public interface EdgeIterator extends LongIterator {

    /**
     * @return the next edge in the iteration.
     */
    public default long nextEdge() {
        // Implementations only need to supply nextLong.
        return nextLong();
    }

    /**
     * Presents a long iterator as an edge iterator.
     *
     * @param iterator the iterator to present
     * @return {@code iterator} itself if it already is an edge iterator, else a view of it
     */
    public static EdgeIterator toEdgeIterator(LongIterator iterator) {
        // An edge iterator is returned as is, without an extra wrapper.
        if (iterator instanceof EdgeIterator) {
            return (EdgeIterator) iterator;
        }
        // The view delegates to the given iterator, so both share one position.
        return new EdgeIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public long nextLong() {
                return iterator.nextLong();
            }
        };
    }
}
