/*
 * Keeps a double-ended sequence of longs with no repeats by pairing a deque, which holds the
 * order, with a hash set, which answers membership. Every mutator updates both structures
 * together, so they hold the same elements. contains asks only the set, while ordering, iteration,
 * equality and hashing go only to the sequence. Pushing a value that is already present leaves the
 * order unchanged.
 */
package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.longs.LongIterator;


import oracle.pgx.runtime.collection.MutableCollection;
import oracle.pgx.runtime.collection.sequence.LongArrayDeque;
import oracle.pgx.runtime.collection.sequence.LongSequence;
import oracle.pgx.runtime.collection.set.LongHashSet;
import oracle.pgx.runtime.collection.set.LongSet;

public class LongDequeOrder implements LongOrder, MutableCollection<Long> {

    private static final int DEFAULT_SIZE = 32;
    /**
     * Mirrors the elements of sequence so that membership checks avoid a scan of the deque.
     */
    private final LongSet set;
    private final LongSequence sequence;

    public LongDequeOrder() {
        this(DEFAULT_SIZE);
    }

    public LongDequeOrder(int size) {
        this(new LongArrayDeque(size), new LongHashSet(size));
    }

    public LongDequeOrder(LongDequeOrder other) {
        this(other.sequence.clone(), other.set.clone());
    }

    private LongDequeOrder(LongSequence sequence, LongSet set) {
        this.sequence = sequence;
        this.set = set;
    }

    @Override
    public boolean contains(long element) {
        return set.contains(element);
    }

    @Override
    public long back() {
        return sequence.back();
    }

    @Override
    public long front() {
        return sequence.front();
    }

    @Override
    public void pushBack(long element) {
        // A value already present is ignored rather than moved, so pushing 1, 2, 1 leaves front 1
        // and back 2.
        if (!contains(element)) {
            set.add(element);
            sequence.pushBack(element);
        }
    }

    @Override
    public void pushFront(long element) {
        if (!contains(element)) {
            set.add(element);
            sequence.pushFront(element);
        }
    }

    @Override
    public boolean remove(long element) {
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
    public long popBack() {
        // The sequence chooses the element, and the set entry is dropped afterwards to keep
        // membership in step with the order.
        long element = sequence.popBack();
        set.remove(element);
        return element;
    }

    @Override
    public long popFront() {
        long element = sequence.popFront();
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
        if (!(o instanceof LongDequeOrder)) {
            return false;
        }
        LongDequeOrder other = (LongDequeOrder) o;
        return sequence.equals(other.sequence);
    }

    @Override
    public LongIterator longIterator() {
        return sequence.longIterator();
    }

    @Override
    public LongIterator reverseIterator() {
        return sequence.reverseIterator();
    }

    @Override
    public LongDequeOrder clone() {
        return new LongDequeOrder(this);
    }

    @Override
    public LongIterator iterator() {
        return longIterator();
    }

}
