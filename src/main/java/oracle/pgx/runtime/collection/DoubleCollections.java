/*
 * Static factories wrap a double set, sequence or order in a private wrapper that delegates to it.
 * The synchronized methods lock on the wrapper instance. The no-argument factories wrap a new
 * DoubleHashSet, DoubleArrayDeque or DoubleDequeOrder. clone and toMutable return newly wrapped
 * copies with their own monitors. equals and hashCode look only at the wrapped collection and
 * accept only a wrapper of the same kind.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import java.util.Objects;

import oracle.pgx.runtime.collection.order.DoubleDequeOrder;
import oracle.pgx.runtime.collection.order.DoubleOrder;
import oracle.pgx.runtime.collection.sequence.DoubleArrayDeque;
import oracle.pgx.runtime.collection.sequence.DoubleSequence;
import oracle.pgx.runtime.collection.set.DoubleHashSet;
import oracle.pgx.runtime.collection.set.DoubleSet;

/**
 * Utility methods for collections.
 */
public final class DoubleCollections {

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * factories.
     */
    private DoubleCollections() {
    }

    public static DoubleSet synchronizedSet() {
        return synchronizedSet(new DoubleHashSet());
    }


    /**
     * A null set throws NullPointerException when it is wrapped.
     */
    public static DoubleSet synchronizedSet(DoubleSet original) {
        Objects.requireNonNull(original);
        return new SynchronizedSet(original);
    }

    public static DoubleSequence synchronizedSequence() {
        return synchronizedSequence(new DoubleArrayDeque());
    }


    public static DoubleSequence synchronizedSequence(DoubleSequence original) {
        Objects.requireNonNull(original);
        return new SynchronizedSequence(original);
    }

    public static DoubleOrder synchronizedOrder() {
        return synchronizedOrder(new DoubleDequeOrder());
    }


    public static DoubleOrder synchronizedOrder(DoubleOrder original) {
        return new SynchronizedOrder(original);
    }

    /**
     * Mutators and contains are synchronized on the wrapper; size and iteration run without the
     * lock.
     */
    private static final class SynchronizedSet implements DoubleSet {
        private final DoubleSet set;

        /**
         * The set is held by reference, so changes made to it directly do not go through this
         * wrapper's lock.
         */
        SynchronizedSet(DoubleSet set) {
            this.set = set;
        }

        @Override
        public synchronized boolean add(double element) {
            return this.set.add(element);
        }

        @Override
        public synchronized boolean contains(double element) {
            return this.set.contains(element);
        }

        /**
         * The whole bulk add happens under this wrapper's lock, while the argument collection is
         * read without locking.
         */
        @Override
        public synchronized boolean addAll(DoubleCollection other) {
            return this.set.addAll(other);
        }

        @Override
        public synchronized void clear() {
            this.set.clear();
        }

        @Override
        public synchronized boolean remove(double element) {
            return this.set.remove(element);
        }

        @Override
        public boolean containsAll(DoubleSet other) {
            return this.set.containsAll(other);
        }

        /**
         * retainAll and removeAll hold the lock for their full run, so no other locked call on
         * this wrapper falls between their element removals.
         */
        @Override
        public synchronized boolean retainAll(DoubleSet other) {
            return this.set.retainAll(other);
        }

        @Override
        public synchronized boolean removeAll(DoubleSet other) {
            return this.set.removeAll(other);
        }

        @Override
        public long size() {
            return this.set.size();
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        public synchronized DoubleSet clone() {
            // The inner set is cloned under the lock, and the clone is wrapped again with its own
            // monitor.
            return new SynchronizedSet(this.set.clone());
        }

        @Override
        public DoubleIterator iterator() {
            // Iteration bypasses the lock. To keep locked writers out during a traversal, a caller
            // can synchronize on the wrapper itself.
            return this.set.iterator();
        }

        @Override
        public boolean isMutable() {
            return this.set.isMutable();
        }

        @Override
        public synchronized DoubleSet toMutable() {
            // The mutable copy is cast to DoubleSet and goes through synchronizedSet, which
            // rejects null.
            return synchronizedSet((DoubleSet) this.set.toMutable());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Only another set wrapper can be equal, so a wrapper never equals the bare set it
            // holds.
            if (!(o instanceof SynchronizedSet)) {
                return false;
            }
            SynchronizedSet that = (SynchronizedSet) o;
            return Objects.equals(this.set, that.set);
        }

        @Override
        public int hashCode() {
            // Objects.hash of a single value is 31 + its hashCode, so an inner hash of 10 gives
            // 41.
            return Objects.hash(this.set);
        }
    }

    /**
     * Peeks at front and back are locked, but a peek and a following pop are not atomic, so combine
     * them under external synchronization.
     */
    private static final class SynchronizedSequence implements DoubleSequence {

        private final DoubleSequence sequence;

        /**
         * The given sequence is held by reference, and only calls made through the wrapper are
         * serialized.
         */
        SynchronizedSequence(DoubleSequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public synchronized double back() {
            return this.sequence.back();
        }

        @Override
        public synchronized double front() {
            return this.sequence.front();
        }

        @Override
        public synchronized void pushBack(double element) {
            this.sequence.pushBack(element);
        }

        @Override
        public synchronized void pushFront(double element) {
            this.sequence.pushFront(element);
        }

        /**
         * Each pop happens under the lock. What happens on an empty sequence is left to the inner
         * popBack or popFront.
         */
        @Override
        public synchronized double popBack() {
            return this.sequence.popBack();
        }

        @Override
        public synchronized double popFront() {
            return this.sequence.popFront();
        }

        @Override
        public synchronized boolean remove(double element) {
            return this.sequence.remove(element);
        }

        @Override
        public synchronized boolean addAll(DoubleCollection other) {
            return this.sequence.addAll(other);
        }

        @Override
        public synchronized void clear() {
            this.sequence.clear();
        }

        @Override
        public long size() {
            return this.sequence.size();
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        public synchronized DoubleSequence clone() {
            // The copy is taken under the lock and then given a fresh wrapper.
            return new SynchronizedSequence(this.sequence.clone());
        }

        @Override
        public DoubleIterator iterator() {
            return this.sequence.iterator();
        }

        @Override
        public DoubleIterator reverseIterator() {
            // Reverse iteration, like forward iteration, runs outside the lock.
            return this.sequence.reverseIterator();
        }

        @Override
        public boolean isMutable() {
            return this.sequence.isMutable();
        }

        @Override
        public synchronized DoubleSequence toMutable() {
            // The result of the inner toMutable goes back through the factory, so it is
            // null-checked and locked in the same way.
            return synchronizedSequence((DoubleSequence) this.sequence.toMutable());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SynchronizedSequence)) {
                return false;
            }
            SynchronizedSequence that = (SynchronizedSequence) o;
            // Sequence wrappers are compared by their inner sequences only.
            return Objects.equals(this.sequence, that.sequence);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.sequence);
        }
    }

    /**
     * Same locking as the sequence wrapper; contains is synchronized as well.
     */
    private static final class SynchronizedOrder implements DoubleOrder {

        private final DoubleOrder order;

        SynchronizedOrder(DoubleOrder order) {
            // The order is held by reference, so direct calls on it are not serialized with calls
            // through this wrapper.
            this.order = order;
        }

        @Override
        public synchronized boolean contains(double element) {
            // Membership checks take the lock, so they do not overlap pushes, pops or removals
            // made through the wrapper.
            return this.order.contains(element);
        }

        @Override
        public synchronized double back() {
            return this.order.back();
        }

        @Override
        public synchronized double front() {
            return this.order.front();
        }

        @Override
        public synchronized void pushBack(double element) {
            this.order.pushBack(element);
        }

        @Override
        public synchronized void pushFront(double element) {
            this.order.pushFront(element);
        }

        @Override
        public synchronized double popBack() {
            return this.order.popBack();
        }

        @Override
        public synchronized double popFront() {
            return this.order.popFront();
        }

        @Override
        public synchronized boolean remove(double element) {
            return this.order.remove(element);
        }

        @Override
        public synchronized boolean addAll(DoubleCollection other) {
            return this.order.addAll(other);
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        public synchronized DoubleOrder clone() {
            // The inner order is cloned under the lock and wrapped again.
            return new SynchronizedOrder(this.order.clone());
        }

        @Override
        public synchronized void clear() {
            this.order.clear();
        }

        @Override
        public long size() {
            return this.order.size();
        }

        @Override
        public DoubleIterator iterator() {
            // The inner iterator is returned directly and is not guarded by the wrapper's lock.
            return this.order.iterator();
        }

        @Override
        public DoubleIterator reverseIterator() {
            return this.order.reverseIterator();
        }

        @Override
        public boolean isMutable() {
            return this.order.isMutable();
        }

        @Override
        public synchronized DoubleOrder toMutable() {
            // The mutable result is cast to DoubleOrder and synchronized again through the
            // factory.
            return synchronizedOrder((DoubleOrder) this.order.toMutable());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SynchronizedOrder)) {
                return false;
            }
            SynchronizedOrder that = (SynchronizedOrder) o;
            // Two order wrappers are equal when their inner orders are equal.
            return Objects.equals(this.order, that.order);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.order);
        }
    }
}
