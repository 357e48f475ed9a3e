package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.booleans.BooleanIterator;


import oracle.pgx.runtime.collection.MutableCollection;
import oracle.pgx.runtime.collection.sequence.BooleanArrayDeque;
import oracle.pgx.runtime.collection.sequence.BooleanSequence;
import oracle.pgx.runtime.collection.set.BooleanHashSet;
import oracle.pgx.runtime.collection.set.BooleanSet;

/**
 * Primitive implementation of a queue with unique elements.
 *
 *
 * @see BooleanArrayDeque<br>
 *      BooleanSet
 */
public class BooleanDequeOrder implements BooleanOrder, MutableCollection<Boolean> {

    private static final int DEFAULT_SIZE = 32;

    private final BooleanSet set;
    private final BooleanSequence sequence;

    /**
     * Creates a {@link BooleanDequeOrder} with the default initial capacity (32).<br>
     * The initial capacity is the maximum number of elements this sequence can hold without
     * resizing. Note that this <b>does not</b> set the size of the sequence.
     */
    public BooleanDequeOrder() {
        this(DEFAULT_SIZE);
    }

    /**
     * Creates a {@link BooleanDequeOrder} with the given initial capacity.<br>
     * The initial capacity is the maximum number of elements this sequence can hold without
     * resizing. Note that this <b>does not</b> set the size of the sequence.
     *
     * @param size initial capacity of the sequence
     */
    public BooleanDequeOrder(int size) {
        // Both the deque and the set are given the same capacity.
        this(new BooleanArrayDeque(size), new BooleanHashSet(size));
    }

    /**
     * Creates a {@link BooleanDequeOrder} holding copies of the elements of {@code other},
     * in the same order.
     *
     * @param other the order to copy
     */
    public BooleanDequeOrder(BooleanDequeOrder other) {
        // Clones both parts, so the copy shares no state with the original.
        this(other.sequence.clone(), other.set.clone());
    }

    private BooleanDequeOrder(BooleanSequence sequence, BooleanSet set) {
        this.sequence = sequence;
        this.set = set;
    }

    public boolean contains(boolean element) {
        return set.contains(element);
    }

    @Override
    public boolean back() {
        return sequence.back();
    }

    @Override
    public boolean front() {
        return sequence.front();
    }

    @Override
    public void pushBack(boolean element) {
        // Pushing an element already present does nothing, and its position in the sequence stays
        // the same.
        if (!contains(element)) {
            set.add(element);
            sequence.pushBack(element);
        }
    }

    @Override
    public void pushFront(boolean element) {
        if (!contains(element)) {
            set.add(element);
            sequence.pushFront(element);
        }
    }

    @Override
    public boolean remove(boolean element) {
        // The set lookup comes first, which avoids a sequence removal for an element that is
        // absent.
        if (contains(element)) {
            set.remove(element);
            sequence.remove(element);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean popBack() {
        // The sequence decides which element leaves. The set then drops that same value, keeping
        // the two parts in step.
        boolean element = sequence.popBack();
        set.remove(element);
        return element;
    }

    @Override
    public boolean popFront() {
        boolean element = sequence.popFront();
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
     * Hash and equality look only at the sequence, so two orders holding the same elements in
     * different order are not equal.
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
        if (!(o instanceof BooleanDequeOrder)) {
            return false;
        }
        BooleanDequeOrder other = (BooleanDequeOrder) o;
        return sequence.equals(other.sequence);
    }

    @Override
    public BooleanIterator booleanIterator() {
        return sequence.booleanIterator();
    }

    @Override
    public BooleanIterator reverseIterator() {
        return sequence.reverseIterator();
    }

    @Override
    public BooleanDequeOrder clone() {
        return new BooleanDequeOrder(this);
    }

    @Override
    public BooleanIterator iterator() { // returns the primitive iterator
        return booleanIterator();
    }
}
