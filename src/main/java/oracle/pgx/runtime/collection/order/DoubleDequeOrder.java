package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;


import oracle.pgx.runtime.collection.MutableCollection;
import oracle.pgx.runtime.collection.sequence.DoubleArrayDeque;
import oracle.pgx.runtime.collection.sequence.DoubleSequence;
import oracle.pgx.runtime.collection.set.DoubleHashSet;
import oracle.pgx.runtime.collection.set.DoubleSet;

/**
 * Primitive implementation of a queue with unique elements.
 *
 *
 * @see DoubleArrayDeque<br>
 *      DoubleSet
 */
public class DoubleDequeOrder implements DoubleOrder, MutableCollection<Double> {

    private static final int DEFAULT_SIZE = 32;

    private final DoubleSet set;
    private final DoubleSequence sequence;

    /**
     * Creates a {@link DoubleDequeOrder} with the default initial capacity (32).<br>
     * The initial capacity is the maximum number of elements this sequence can hold without
     * resizing. Note that this <b>does not</b> set the size of the sequence.
     */
    public DoubleDequeOrder() {
        this(DEFAULT_SIZE);
    }

    /**
     * Creates a {@link DoubleDequeOrder} with the given initial capacity.<br>
     * The initial capacity is the maximum number of elements this sequence can hold without
     * resizing. Note that this <b>does not</b> set the size of the sequence.
     *
     * @param size initial capacity of the sequence
     */
    public DoubleDequeOrder(int size) {
        this(new DoubleArrayDeque(size), new DoubleHashSet(size));
    }

    /**
     * Creates a {@link DoubleDequeOrder} holding copies of the elements of {@code other},
     * in the same order.
     *
     * @param other the order to copy
     */
    public DoubleDequeOrder(DoubleDequeOrder other) {
        this(other.sequence.clone(), other.set.clone());
    }

    private DoubleDequeOrder(DoubleSequence sequence, DoubleSet set) {
        this.sequence = sequence;
        this.set = set;
    }

    public boolean contains(double element) {
        return set.contains(element);
    }

    @Override
    public double back() {
        return sequence.back();
    }

    @Override
    public double front() {
        return sequence.front();
    }

    @Override
    public void pushBack(double element) {
        // Pushing an element already present does nothing, and its position stays the same.
        if (!contains(element)) {
            set.add(element);
            sequence.pushBack(element);
        }
    }

    @Override
    public void pushFront(double element) {
        if (!contains(element)) {
            set.add(element);
            sequence.pushFront(element);
        }
    }

    @Override
    public boolean remove(double element) {
        if (contains(element)) {
            set.remove(element);
            sequence.remove(element);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public double popBack() {
        // The sequence picks the element to remove, and the set then drops the same value.
        double element = sequence.popBack();
        set.remove(element);
        return element;
    }

    @Override
    public double popFront() {
        double element = sequence.popFront();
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
        if (!(o instanceof DoubleDequeOrder)) {
            return false;
        }
        DoubleDequeOrder other = (DoubleDequeOrder) o;
        return sequence.equals(other.sequence);
    }

    @Override
    public DoubleIterator doubleIterator() {
        return sequence.doubleIterator();
    }

    @Override
    public DoubleIterator reverseIterator() {
        return sequence.reverseIterator();
    }

    @Override
    public DoubleDequeOrder clone() {
        return new DoubleDequeOrder(this);
    }

    @Override
    public DoubleIterator iterator() { // returns the primitive iterator
        return doubleIterator();
    }
}
