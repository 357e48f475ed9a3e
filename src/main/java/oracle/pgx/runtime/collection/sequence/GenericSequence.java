package oracle.pgx.runtime.collection.sequence;

import java.util.Iterator;

import oracle.pgx.runtime.collection.GenericCollection;

/**
 * A {@code GenericSequence} is an ordered collection of objects of generic type {@code <T>}, much like a
 * {@link java.util.List}.
 * Additionally, elements can be added and removed at both ends, as well as read from both ends, which makes the
 * collection equivalent to a double-ended queue. Elements can thus be pushed, popped (this is the same as removal)
 * and peeked (this is the same as reading the element).
 * Elements keep the order in which they were inserted.
 */
public interface GenericSequence<T> extends GenericCollection<T> {

    /**
     * Returns the first element in this collection without removing it.
     *
     * @return the first element in this collection, or throws {@link java.util.NoSuchElementException} if this
     * collection is empty
     */
    T front();

    /**
     * Returns the last element in this collection without removing it.
     *
     * @return the last element in this collection, or throws {@link java.util.NoSuchElementException} if this
     * collection is empty
     */
    T back();

    /**
     * Inserts the element to the front of the collection.
     *
     * @param element the element to be inserted
     */
    void pushFront(T element);

    /**
     * Inserts the element to the back of the collection.
     *
     * @param element the element to be inserted
     */
    void pushBack(T element);

    /**
     * Removes the first element of the collection and returns the removed element.
     *
     * @return the first element of the collection (before removal), or throws {@link java.util.NoSuchElementException}
     * if this collection is empty
     */
    T popFront();

    /**
     * Removes the last element of the collection and returns the removed element.
     *
     * @return the last element of the collection (before removal), or throws {@link java.util.NoSuchElementException}
     * if this collection is empty
     */
    T popBack();

    /**
     * Returns an iterator that iterates this collection in reverse order.
     *
     * @return a read-only unmodifiable reverse iterator on this collection
     */
    Iterator<T> reverseIterator();

    /**
     * Returns a deep copy of this data structure.
     *
     * @return a deep copy of this data structure
     */
    @Override
    GenericSequence<T> clone();

    /**
     * Pushes the element to the end of the collection.
     *
     * @param element the element to be inserted
     */
    default void push(T element) {
        // push and pop both work at the back, so together they give last-in-first-out order. For
        // example, push(a), push(b), pop() returns b.
        pushBack(element);
    }

    /**
     * Pops the last element in this collection.
     *
     * @return the element popped (removed)
     */
    default T pop() {
        // Behaves exactly like popBack, including on an empty sequence.
        return popBack();
    }

    @Override
    default boolean add(T element) {
        // Sequences keep duplicates, so adding always changes the collection and always returns
        // true. The element goes to the back, which preserves insertion order.
        pushBack(element);
        return true;
    }
}
