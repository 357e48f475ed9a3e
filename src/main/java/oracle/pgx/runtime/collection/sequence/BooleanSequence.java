/*
 * Declares ordered boolean operations at both ends and maps the stack and collection calls onto
 * the back: push and pop act on the back, and add always appends and returns true.
 */
package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.booleans.BooleanIterator;

import oracle.pgx.runtime.collection.BooleanCollection;

/**
 * A {@link BooleanSequence} is a {@link BooleanCollection} that is ordered.
 */
public interface BooleanSequence extends BooleanCollection {
    boolean back();

    boolean front();

    void pushBack(boolean element);

    void pushFront(boolean element);

    boolean popBack();

    boolean popFront();

    BooleanIterator reverseIterator();

    @Override
    BooleanSequence clone();

    default void push(boolean element) {
        pushBack(element);
    }

    default boolean pop() {
        return popBack();
    }

    @Override
    default boolean add(boolean element) {
        pushBack(element);
        return true;
    }
}
