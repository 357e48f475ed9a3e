/*
 * Keeps a double-ended sequence of ints with no repeats by pairing a deque, which holds the order,
 * with a hash set, which answers membership. Every mutator updates both structures together, so
 * they hold the same elements. contains asks only the set, while ordering, iteration, equality and
 * hashing go only to the sequence. Pushing a value that is already present leaves the order
 * unchanged.
 */
package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.ints.IntIterator;


import oracle.pgx.runtime.collection.MutableCollection;
import oracle.pgx.runtime.collection.sequence.IntArrayDeque;
import oracle.pgx.runtime.collection.sequence.IntSequence;
import oracle.pgx.runtime.collection.set.IntHashSet;
import oracle.pgx.runtime.collection.set.IntSet;

public class IntDequeOrder implements IntOrder, MutableCollection<Integer> {
    private static final int DEFAULT_SIZE = 32;
    /**
     * Mirrors the elements of sequence so that membership checks avoid a scan of the deque.
     */
    private final IntSet set;
    private final IntSequence sequence;

    public IntDequeOrder() {
        this(DEFAULT_SIZE);
    }

    public IntDequeOrder(int size) {
        this(new IntArrayDeque(size), new IntHashSet(size));
    }

    public IntDequeOrder(IntDequeOrder other) {
        this(other.sequence.clone(), other.set.clone());
    }

    private IntDequeOrder(IntSequence sequence, IntSet set) {
        this.sequence = sequence;
        this.set = set;
    }

    @Override
    public boolean contains(int element) {
        return set.contains(element);
    }

    @Override
    public int back() {
        return sequence.back();
    }

    @Override
    public int front() {
        return sequence.front();
    }

    @Override
    public void pushBack(int element) {
        // A value already present is ignored rather than moved, so pushing 1, 2, 1 leaves front 1
        // and back 2.
        if (!contains(element)) {
            set.add(element);
            sequence.pushBack(element);
        }
    }

    @Override
    public void pushFront(int element) {
        if (!contains(element)) {
            set.add(element);
            sequence.pushFront(element);
        }
    }

    @Override
    public boolean remove(int element) {
        // The set decides, so a missing value returns false without the sequence being searched;
        // otherwise the value leaves both structures.
        if (contains(element)) {
            set.remove(element);
            sequence.remove(element);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int popBack() {
        // The sequence chooses the element, and the set entry is dropped afterwards to keep
        // membership in step with the order.
        int element = sequence.popBack();
        set.remove(element);
        return element;
    }

    @Override
    public int popFront() {
        int element = sequence.popFront();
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
        // With assertions enabled, this checks that the set and the sequence have not drifted
        // apart.
        assert sequence.size() == set.size();
        return set.size();
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on the sequence, so two orders holding the same values in
        // different positions are unequal.
        return sequence.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IntDequeOrder)) {
            return false;
        }
        IntDequeOrder other = (IntDequeOrder) o;
        return sequence.equals(other.sequence);
    }

    @Override
    public IntIterator intIterator() {
        return sequence.intIterator();
    }

    @Override
    public IntIterator reverseIterator() {
        return sequence.reverseIterator();
    }

    @Override
    public IntDequeOrder clone() {
        return new IntDequeOrder(this);
    }

    @Override
    public IntIterator iterator() {
        return intIterator();
    }
}
