package oracle.pgx.runtime.collection.order;

import java.util.Iterator;

import oracle.pgx.runtime.collection.MutableCollection;
import oracle.pgx.runtime.collection.sequence.GenericArrayDeque;
import oracle.pgx.runtime.collection.sequence.GenericSequence;
import oracle.pgx.runtime.collection.set.GenericHashSet;
import oracle.pgx.runtime.collection.set.GenericSet;

/**
 * Implementation of a queue with unique elements.
 *
 * @param <T> type of the elements in the queue
 *
 * @see GenericArrayDeque<br>
 *      GenericSet
 */
public class GenericDequeOrder<T> implements GenericOrder<T>, MutableCollection<T> {

    private final GenericSet<T> set;
    private final GenericSequence<T> sequence;

    /**
     * Creates a {@link GenericDequeOrder} with the default initial capacity.<br>
     * The initial capacity is the maximum number of elements this sequence can hold without
     * resizing. Note that this <b>does not</b> set the size of the sequence.
     */
    public GenericDequeOrder() {
        // The no-argument constructor leaves the initial capacity to the default constructors of
        // GenericArrayDeque and GenericHashSet.
        this(new GenericArrayDeque<>(), new GenericHashSet<>());
    }

    /**
     * Creates a {@link GenericDequeOrder} with the given initial capacity.<br>
     * The initial capacity is the maximum number of elements this sequence can hold without
     * resizing. Note that this <b>does not</b> set the size of the sequence.
     *
     * @param size initial capacity of the sequence
     */
    public GenericDequeOrder(int size) {
        this(new GenericArrayDeque<>(size), new GenericHashSet<>(size));
    }

    /**
     * Creates a {@link GenericDequeOrder} holding copies of the elements of {@code other},
     * in the same order.
     *
     * @param other the order to copy
     */
    public GenericDequeOrder(GenericDequeOrder<T> other) {
        this(other.sequence.clone(), other.set.clone());
    }

    private GenericDequeOrder(GenericSequence<T> sequence, GenericSet<T> set) {
        this.sequence = sequence;
        this.set = set;
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public T back() {
        return sequence.back();
    }

    @Override
    public T front() {
        return sequence.front();
    }

    @Override
    public void pushBack(T element) {
        // Pushing an element already present does nothing, and its position stays the same.
        if (!contains(element)) {
            set.add(element);
            sequence.pushBack(element);
        }
    }

    @Override
    public void pushFront(T element) {
        if (!contains(element)) {
            set.add(element);
            sequence.pushFront(element);
        }
    }

    @Override
    public boolean remove(Object element) {
        if (contains(element)) {
            set.remove(element);
            sequence.remove(element);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T popBack() {
        // The sequence picks the element to remove, and the set then drops the same object.
        T element = sequence.popBack();
        set.remove(element);
        return element;
    }

    @Override
    public T popFront() {
        T element = sequence.popFront();
        set.remove(element);
        return element;
    }

    @Override
    public void clear() {
        sequence.clear();
        set.clear();
    }

    @Override
    public long size() {
        // With assertions on, this checks that the set and the sequence still hold the same
        // elements.
        assert sequence.size() == set.size();
        return set.size();
    }

    /**
     * Only the sequence takes part in hashing and equality, so element order matters.
     */
    @Override
    public int hashCode() {
        return sequence.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GenericDequeOrder)) {
            return false;
        }
        // The type argument is not checked here; the comparison relies on the sequences' own
        // equals.
        GenericDequeOrder<?> other = (GenericDequeOrder<?>) o;
        return sequence.equals(other.sequence);
    }

    @Override
    public Iterator<T> iterator() {
        return sequence.iterator();
    }

    @Override
    public Iterator<T> reverseIterator() {
        return sequence.reverseIterator();
    }

    @Override
    public GenericDequeOrder<T> clone() {
        return new GenericDequeOrder<>(this);
    }

}
