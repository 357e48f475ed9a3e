/*
 * Adapts java.util.ArrayDeque to the GenericSequence contract. Every push, pop, peek, removal and
 * iteration is forwarded to one wrapped deque, whose head is the sequence front and whose tail is
 * the back. Copies go through a private constructor that clones that deque. Equality and hashing
 * compare the elements in head-to-tail order as arrays, because ArrayDeque itself keeps
 * identity-based equals.
 */
package oracle.pgx.runtime.collection.sequence;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

import oracle.pgx.runtime.collection.MutableCollection;

/**
 * GenericArrayDeque wraps an {@link ArrayDeque} and implements a {@link GenericSequence}.
 */
public class GenericArrayDeque<T> implements GenericSequence<T>, MutableCollection<T> {
    /**
     * Owned by this instance. ArrayDeque rejects null elements, so pushing null throws
     * NullPointerException.
     */
    private final ArrayDeque<T> content;

    public GenericArrayDeque() {
        this(new ArrayDeque<>());
    }

    public GenericArrayDeque(int size) {
        this(new ArrayDeque<>(size));
    }

    private GenericArrayDeque(GenericArrayDeque<T> other) {
        // ArrayDeque.clone copies the element slots, so the new sequence can change independently,
        // but both still hold the same element objects.
        this(other.content.clone());
    }

    private GenericArrayDeque(ArrayDeque<T> list) {
        this.content = list;
    }

    @Override
    public T back() {
        return content.peekLast();
    }

    @Override
    public T front() {
        return content.peekFirst();
    }

    @Override
    public void pushBack(T element) {
        content.addLast(element);
    }

    @Override
    public void pushFront(T element) {
        content.addFirst(element);
    }

    @Override
    public T popBack() {
        // Both removeLast here and removeFirst below throw NoSuchElementException on an empty
        // deque.
        return content.removeLast();
    }

    @Override
    public T popFront() {
        return content.removeFirst();
    }

    @Override
    public GenericArrayDeque<T> clone() {
        return new GenericArrayDeque<>(this);
    }

    @Override
    public boolean remove(Object element) {
        return content.remove(element);
    }

    @Override
    public void clear() {
        content.clear();
    }

    @Override
    public long size() {
        return content.size();
    }

    @Override
    public Iterator<T> iterator() {
        return content.iterator();
    }

    @Override
    public Iterator<T> reverseIterator() {
        return content.descendingIterator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GenericArrayDeque)) {
            return false;
        }
        GenericArrayDeque<?> other = (GenericArrayDeque<?>) o;
        // Both sides are snapshotted head to tail. Two deques with equal elements in the same
        // order are therefore equal whatever their capacity or internal head position.
        return Arrays.equals(content.toArray(), other.content.toArray());
    }

    @Override
    public int hashCode() {
        // Hashes the same head-to-tail array that equals compares, so equal deques get equal
        // hashes.
        return Arrays.hashCode(content.toArray());
    }
}
