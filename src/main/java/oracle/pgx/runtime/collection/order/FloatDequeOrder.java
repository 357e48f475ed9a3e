package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.floats.FloatIterator;


import oracle.pgx.runtime.collection.MutableCollection;
import oracle.pgx.runtime.collection.sequence.FloatArrayDeque;
import oracle.pgx.runtime.collection.sequence.FloatSequence;
import oracle.pgx.runtime.collection.set.FloatHashSet;
import oracle.pgx.runtime.collection.set.FloatSet;

/**
 * Primitive implementation of a queue with unique elements.
 *
 *
 * @see FloatArrayDeque<br>
 *      FloatSet
 */
public class FloatDequeOrder implements FloatOrder, MutableCollection<Float> {

    private static final int DEFAULT_SIZE = 32;

    private final FloatSet set;
    private final FloatSequence sequence;

    /**
     * Creates a {@link FloatDequeOrder} with the default initial capacity (32).<br>
     * The initial capacity is the maximum number of elements this sequence can hold without
     * resizing. Note that this <b>does not</b> set the size of the sequence.
     */
    public FloatDequeOrder() {
        this(DEFAULT_SIZE);
    }

    /**
     * Creates a {@link FloatDequeOrder} with the given initial capacity.<br>
     * The initial capacity is the maximum number of elements this sequence can hold without
     * resizing. Note that this <b>does not</b> set the size of the sequence.
     *
     * @param size initial capacity of the sequence
     */
    public FloatDequeOrder(int size) {
        this(new FloatArrayDeque(size), new FloatHashSet(size));
    }

    /**
     * Creates a {@link FloatDequeOrder} holding copies of the elements of {@code other},
     * in the same order.
     *
     * @param other the order to copy
     */
    public FloatDequeOrder(FloatDequeOrder other) {
        this(other.sequence.clone(), other.set.clone());
    }

    private FloatDequeOrder(FloatSequence sequence, FloatSet set) {
        this.sequence = sequence;
        this.set = set;
    }

    public boolean contains(float element) {
        return set.contains(element);
    }

    @Override
    public float back() {
        return sequence.back();
    }

    @Override
    public float front() {
        return sequence.front();
    }

    @Override
    public void pushBack(float element) {
        // Pushing an element already present does nothing, and its position stays the same.
        if (!contains(element)) {
            set.add(element);
            sequence.pushBack(element);
        }
    }

    @Override
    public void pushFront(float element) {
        if (!contains(element)) {
            set.add(element);
            sequence.pushFront(element);
        }
    }

    @Override
    public boolean remove(float element) {
        if (contains(element)) {
            set.remove(element);
            sequence.remove(element);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public float popBack() {
        // The sequence picks the element to remove, and the set then drops the same value.
        float element = sequence.popBack();
        set.remove(element);
        return element;
    }

    @Override
    public float popFront() {
        float element = sequence.popFront();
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
        if (!(o instanceof FloatDequeOrder)) {
            return false;
        }
        FloatDequeOrder other = (FloatDequeOrder) o;
        return sequence.equals(other.sequence);
    }

    @Override
    public FloatIterator floatIterator() {
        return sequence.floatIterator();
    }

    @Override
    public FloatIterator reverseIterator() {
        return sequence.reverseIterator();
    }

    @Override
    public FloatDequeOrder clone() {
        return new FloatDequeOrder(this);
    }

    @Override
    public FloatIterator iterator() { // returns the primitive iterator
        return floatIterator();
    }
}
