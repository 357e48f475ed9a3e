package oracle.pgx.runtime.collection;

import java.util.function.IntConsumer;

/**
 * Primitive type specialized node iterator
 */
public interface NodeIterator {

    /**
     * @return {@code true} if the iteration has more elements.
     */
    public boolean hasNext();


    /**
     * @return the next element in the iteration.
     */
    public int next();

    /**
     * Performs the given action for each remaining element until all elements have been processed or the action throws an exception.
     *
     * @param action the action to be performed for each element
     */
    public default void forEachRemaining(IntConsumer action) {
        // This calls hasNext before each next, so an iterator that is empty at the start never
        // invokes the action.
        while (hasNext()) {
            action.accept(next());
        }
    }
}
