/*
 * Wraps a VertexSet, VertexSequence or VertexOrder in a private delegating class whose only state
 * is the wrapped collection, and forwards every call to it. The synchronized methods lock the
 * wrapper object itself, so calls through one wrapper exclude each other, while two wrappers
 * around one delegate do not. The no-argument factories first build a fresh VertexHashSet,
 * VertexArrayDeque or VertexDequeOrder, which only the wrapper can reach. clone and toMutable pass
 * their results back through a wrapper, so copies keep the same locking, and iterators come
 * straight from the delegate.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Objects;

import oracle.pgx.runtime.collection.order.VertexDequeOrder;
import oracle.pgx.runtime.collection.order.VertexOrder;
import oracle.pgx.runtime.collection.sequence.VertexArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.IntSet;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;

/**
 * Static factories that wrap vertex collections so that mutating calls are serialized on the
 * wrapper's monitor, as are contains, front and back. Other reads and iterators are passed
 * straight through without locking.
 */
public final class VertexCollections {

    /**
     * No instances; the class only hosts the static factories.
     */
    private VertexCollections() {
    }

    public static VertexSet synchronizedSet() {
        // The new VertexHashSet is referenced only by the wrapper, so no outside code can change
        // it without the lock.
        return synchronizedSet(new VertexHashSet());
    }

    public static VertexSet synchronizedSet(VertexSet original) {
        // Fails fast with a NullPointerException here instead of on the first delegated call.
        Objects.requireNonNull(original);
        return new SynchronizedSet(original);
    }

    public static VertexSequence synchronizedSequence() {
        return synchronizedSequence(new VertexArrayDeque());
    }

    public static VertexSequence synchronizedSequence(VertexSequence original) {
        Objects.requireNonNull(original);
        return new SynchronizedSequence(original);
    }

    public static VertexOrder synchronizedOrder() {
        return synchronizedOrder(new VertexDequeOrder());
    }

    public static VertexOrder synchronizedOrder(VertexOrder original) {
        return new SynchronizedOrder(original);
    }

    /**
     * Only add, addAll, clear, remove, retainAll, removeAll, clone and contains lock on this
     * wrapper. Any caller that still holds the wrapped set can change it without the lock.
     */
    private static final class SynchronizedSet implements VertexSet {

        /**
         * Each wrapper is its own lock, so two SynchronizedSet objects around this same set, as
         * from two calls to synchronizedSet, do not exclude each other.
         */
        private final VertexSet set;

        SynchronizedSet(VertexSet set) {
            this.set = set;
        }

        @Override
        public int getRandomElement() {
            return set.getRandomElement();
        }

        @Override
        public synchronized boolean add(int element) {
            return set.add(element);
        }

        @Override
        public synchronized boolean contains(int element) {
            return set.contains(element);
        }

        @Override
        public synchronized boolean addAll(IntCollection other) {
            return set.addAll(other);
        }

        @Override
        public synchronized void clear() {
            set.clear();
        }

        @Override
        public synchronized boolean remove(int element) {
            return set.remove(element);
        }

        @Override
        public boolean containsAll(IntSet other) {
            return set.containsAll(other);
        }

        @Override
        public synchronized boolean retainAll(IntSet other) {
            return set.retainAll(other);
        }

        @Override
        public synchronized boolean removeAll(IntSet other) {
            return set.removeAll(other);
        }

        @Override
        public long size() {
            return set.size();
        }

        @Override
        public synchronized VertexSet clone() {
            // The copy is taken under the lock, so no locked mutation through this wrapper
            // interleaves with it; the new wrapper has its own, separate lock.
            return new SynchronizedSet(set.clone());
        }

        @Override
        public VertexIterator iterator() {
            return set.iterator();
        }

        @Override
        public boolean isMutable() {
            return set.isMutable();
        }

        @SuppressWarnings("unchecked")
        @Override
        public VertexSet toMutable() {
            // Not locked; the delegate's result is cast to VertexSet, throwing ClassCastException
            // if it is not one, and is passed through synchronizedSet, whose null check rejects a
            // null result.
            return synchronizedSet((VertexSet) set.toMutable());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SynchronizedSet)) {
                return false;
            }
            SynchronizedSet other = (SynchronizedSet) o;
            // Equal only to another SynchronizedSet whose delegate is equal; a wrapper compared
            // with its bare set returns false, as the instanceof test fails.
            return Objects.equals(set, other.set);
        }

        @Override
        public int hashCode() {
            // Objects.hash of one value is 31 plus that value's hash, so a set hashing to 5 gives
            // 36; equal delegates thus give equal hashes, matching equals.
            return Objects.hash(set);
        }

        @Override
        public IntIterator intIterator() {
            // Returns the same delegate iterator as iterator(), typed as IntIterator, still
            // without the lock.
            return iterator();
        }
    }

    /**
     * Pushes, pops, remove, addAll, clear, clone, front and back lock on the wrapper. size and
     * both iterators read without the lock.
     */
    private static final class SynchronizedSequence implements VertexSequence {

        /**
         * Because methods lock on this wrapper, a caller that checks size and then pops must hold
         * synchronized on the wrapper around both calls, since size itself takes no lock.
         */
        private final VertexSequence sequence;

        SynchronizedSequence(VertexSequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public synchronized int back() {
            return sequence.back();
        }

        @Override
        public synchronized int front() {
            // Locked like the pushes and pops, so the end read here cannot overlap one of them
            // made through this wrapper.
            return sequence.front();
        }

        @Override
        public synchronized void pushBack(int element) {
            sequence.pushBack(element);
        }

        @Override
        public synchronized void pushFront(int element) {
            sequence.pushFront(element);
        }

        @Override
        public synchronized int popBack() {
            return sequence.popBack();
        }

        @Override
        public synchronized int popFront() {
            // The removal and its returned value come from one locked delegate call, so two
            // threads popping through this wrapper never run the delegate's pop at the same time.
            return sequence.popFront();
        }

        @Override
        public synchronized boolean remove(int element) {
            return sequence.remove(element);
        }

        @Override
        public synchronized boolean addAll(IntCollection other) {
            return sequence.addAll(other);
        }

        @Override
        public synchronized void clear() {
            sequence.clear();
        }

        @Override
        public long size() {
            return sequence.size();
        }

        @Override
        public synchronized VertexSequence clone() {
            // Copied and re-wrapped as for sets; the result does not share this wrapper's lock.
            return new SynchronizedSequence(sequence.clone());
        }

        @Override
        public VertexIterator iterator() {
            return sequence.iterator();
        }

        @Override
        public VertexIterator reverseIterator() {
            return sequence.reverseIterator();
        }

        @Override
        public boolean isMutable() {
            return sequence.isMutable();
        }

        @SuppressWarnings("unchecked")
        @Override
        public VertexSequence toMutable() {
            // Unlocked; the cast fails with ClassCastException if the delegate returns something
            // that is not a VertexSequence.
            return synchronizedSequence((VertexSequence) sequence.toMutable());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SynchronizedSequence)) {
                return false;
            }
            SynchronizedSequence other = (SynchronizedSequence) o;
            // A SynchronizedSequence never equals a SynchronizedOrder, even around equal
            // delegates, since the instanceof test names this class only.
            return Objects.equals(sequence, other.sequence);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sequence);
        }

        @Override
        public IntIterator intIterator() {
            return iterator();
        }
    }

    /**
     * Beyond the sequence operations, contains also locks here.
     */
    private static final class SynchronizedOrder implements VertexOrder {

        private final VertexOrder order;

        SynchronizedOrder(VertexOrder order) {
            this.order = order;
        }

        @Override
        public synchronized boolean contains(int element) {
            // Locked so that a contains answer cannot be taken in the middle of a push, pop or
            // remove made through this wrapper.
            return order.contains(element);
        }

        @Override
        public synchronized int back() {
            return order.back();
        }

        @Override
        public synchronized int front() {
            return order.front();
        }

        @Override
        public synchronized void pushBack(int element) {
            // Any check-then-insert the delegate does to keep elements unique runs inside this one
            // locked call, so two threads pushing through this wrapper do not interleave it.
            order.pushBack(element);
        }

        @Override
        public synchronized void pushFront(int element) {
            order.pushFront(element);
        }

        @Override
        public synchronized int popBack() {
            return order.popBack();
        }

        @Override
        public synchronized int popFront() {
            return order.popFront();
        }

        @Override
        public synchronized boolean remove(int element) {
            return order.remove(element);
        }

        @Override
        public synchronized boolean addAll(IntCollection other) {
            return order.addAll(other);
        }

        @Override
        public synchronized VertexOrder clone() {
            // The copy is taken under the lock and wrapped anew, with its own lock.
            return new SynchronizedOrder(order.clone());
        }

        @Override
        public synchronized void clear() {
            order.clear();
        }

        @Override
        public long size() {
            return order.size();
        }

        @Override
        public VertexIterator iterator() {
            return order.iterator();
        }

        @Override
        public VertexIterator reverseIterator() {
            return order.reverseIterator();
        }

        @Override
        public boolean isMutable() {
            return order.isMutable();
        }

        @SuppressWarnings("unchecked")
        @Override
        public VertexOrder toMutable() {
            // Unlocked; the delegate's mutable form is cast to VertexOrder and wrapped again.
            return synchronizedOrder((VertexOrder) order.toMutable());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SynchronizedOrder)) {
                return false;
            }
            SynchronizedOrder other = (SynchronizedOrder) o;
            return Objects.equals(order, other.order);
        }

        @Override
        public int hashCode() {
            // Hashes the delegate through Objects.hash, consistent with equals as for sets.
            return Objects.hash(order);
        }

        @Override
        public IntIterator intIterator() {
            return iterator();
        }
    }
}
