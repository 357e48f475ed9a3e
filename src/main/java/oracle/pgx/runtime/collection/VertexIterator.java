package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * Primitive type specialized vertex iterator. Vertices are stored as primitive type {@code int}.
 */
public interface VertexIterator extends IntIterator {

    /**
     * @return the next vertex in the iteration.
     */
    public default int nextVertex() {
        // Implementations only need to supply nextInt.
        return nextInt();
    }

    /**
     * Presents an int iterator as a vertex iterator.
     *
     * @param iterator the iterator to present
     * @return {@code iterator} itself if it already is a vertex iterator, else a view of it
     */
    public static VertexIterator toVertexIterator(IntIterator iterator) {
        // A vertex iterator is returned as is, without an extra wrapper.
        if (iterator instanceof VertexIterator) {
            return (VertexIterator) iterator;
        }
        // The view delegates to the given iterator, so both share one position.
        return new VertexIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public int nextInt() {
                return iterator.nextInt();
            }
        };
    }
}
