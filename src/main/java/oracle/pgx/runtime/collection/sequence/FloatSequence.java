package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.floats.FloatIterator;

import oracle.pgx.runtime.collection.FloatCollection;

/**
 * A {@code FloatSequence} is an ordered collection of primitive float values, much like a {@link java.util.List}.
 * Additionally, elements can be added and removed at both ends, as well as read from both ends, which makes the
 * collection equivalent to a double-ended queue. Elements can thus be pushed, popped (this is the same as removal)
 * and peeked (this is the same as reading the element).
 * Elements keep the order in which they were inserted.
 */
public interface FloatSequence extends FloatCollection {

    /**
     * Returns the first element in this collection without removing it.
     *
     * @return the first element in this collection, or throws {@link java.util.NoSuchElementException} if this
     * collection is empty
     */
    float front();

    /**
     * Returns the last element in this collection without removing it.
     *
     * @return the last element in this collection, or throws {@link java.util.NoSuchElementException} if this
     * collection is empty
     */
    float back();

    /**
     * Inserts the element to the front of the collection.
     *
     * @param element the element to be inserted
     */
    void pushFront(float element);

    /**
     * Inserts the element to the back of the collection.
     *
     * @param element the element to be inserted
     */
    void pushBack(float element);

    /**
     * Removes the first element of the collection and returns the removed element.
     *
     * @return the first element of the collection (before removal), or throws {@link java.util.NoSuchElementException}
     * if this collection is empty
     */
    float popFront();

    /**
     * Removes the last element of the collection and returns the removed element.
     *
     * @return the last element of the collection (before removal), or throws {@link java.util.NoSuchElementException}
     * if this collection is empty
     */
    float popBack();

    /**
     * Returns an iterator that iterates this collection in reverse order.
     *
     * @return a read-only unmodifiable reverse iterator on this collection
     */
    FloatIterator reverseIterator();

    /**
     * Returns a deep copy of this data structure.
     *
     * @return a deep copy of this data structure
     */
    @Override
    FloatSequence clone();

    /**
     * Pushes the element to the end of the collection.
     *
     * @param element the element to be pushed
     */
    default void push(float element) {
        // push and pop both work at the back, so together they give last-in-first-out order. For
        // example, push(1), push(2), pop() returns 2.
        pushBack(element);
    }

    /**
     * Pops the last element in this collection.
     *
     * @return the element popped (removed)
     */
    default float pop() {
        // Behaves exactly like popBack, so an empty sequence throws NoSuchElementException.
        return popBack();
    }

    @Override
    default boolean add(float element) {
        // Sequences keep duplicates, so adding always changes the collection and always returns
        // true. The element goes to the back, which preserves insertion order.
        pushBack(element);
        return true;
    }
}
