/*
 * Static factories wrap a boolean set, sequence or order in a private wrapper that delegates every
 * call to the wrapped collection. The synchronized methods lock on the wrapper object itself. The
 * no-argument factories wrap a new BooleanHashSet, BooleanArrayDeque or BooleanDequeOrder. clone
 * and toMutable wrap their results again, so copies are synchronized too, each with its own
 * monitor. A wrapper is equal only to another wrapper of the same kind whose wrapped collection is
 * equal.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.booleans.BooleanIterator;

import java.util.Objects;

import oracle.pgx.runtime.collection.order.BooleanDequeOrder;
import oracle.pgx.runtime.collection.order.BooleanOrder;
import oracle.pgx.runtime.collection.sequence.BooleanArrayDeque;
import oracle.pgx.runtime.collection.sequence.BooleanSequence;
import oracle.pgx.runtime.collection.set.BooleanHashSet;
import oracle.pgx.runtime.collection.set.BooleanSet;

/**
 * Utility methods for collections.
 */
public final class BooleanCollections {

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * factories.
     */
    private BooleanCollections() {
    }

    public static BooleanSet synchronizedSet() {
        return synchronizedSet(new BooleanHashSet());
    }


    /**
     * A null argument throws NullPointerException here rather than on the first delegated call.
     */
    public static BooleanSet synchronizedSet(BooleanSet original) {
        Objects.requireNonNull(original);
        return new SynchronizedSet(original);
    }

    public static BooleanSequence synchronizedSequence() {
        return synchronizedSequence(new BooleanArrayDeque());
    }


    public static BooleanSequence synchronizedSequence(BooleanSequence original) {
        Objects.requireNonNull(original);
        return new SynchronizedSequence(original);
    }

    public static BooleanOrder synchronizedOrder() {
        return synchronizedOrder(new BooleanDequeOrder());
    }


    public static BooleanOrder synchronizedOrder(BooleanOrder original) {
        return new SynchronizedOrder(original);
    }

    /**
     * Writers and contains synchronize on the wrapper. Other reads, size and iteration do not lock,
     * so they can run during a write.
     */
    private static final class SynchronizedSet implements BooleanSet {
        private final BooleanSet set;

        /**
         * The wrapper keeps a reference to the given set, not a copy, so calls made directly on
         * that set do not take the wrapper's lock.
         */
        SynchronizedSet(BooleanSet set) {
            this.set = set;
        }

        @Override
        public synchronized boolean add(boolean element) {
            return this.set.add(element);
        }

        @Override
        public synchronized boolean contains(boolean element) {
            return this.set.contains(element);
        }

        /**
         * The lock is held for the whole bulk add, so other locked calls on this wrapper wait
         * until it finishes. The other collection is read without any lock of its own.
         */
        @Override
        public synchronized boolean addAll(BooleanCollection other) {
            return this.set.addAll(other);
        }

        @Override
        public synchronized void clear() {
            this.set.clear();
        }

        @Override
        public synchronized boolean remove(boolean element) {
            return this.set.remove(element);
        }

        @Override
        public boolean containsAll(BooleanSet other) {
            return this.set.containsAll(other);
        }

        @Override
        public synchronized boolean retainAll(BooleanSet other) {
            return this.set.retainAll(other);
        }

        @Override
        public synchronized boolean removeAll(BooleanSet other) {
            return this.set.removeAll(other);
        }

        @Override
        public long size() {
            return this.set.size();
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        public synchronized BooleanSet clone() {
            return new SynchronizedSet(this.set.clone());
        }

        @Override
        public BooleanIterator iterator() {
            // The inner iterator is returned unwrapped. A caller that needs a stable view can hold
            // synchronized(wrapper) while iterating, which blocks the locked writers.
            return this.set.iterator();
        }

        @Override
        public boolean isMutable() {
            return this.set.isMutable();
        }

        @Override
        public synchronized BooleanSet toMutable() {
            // The inner result is cast to BooleanSet and passed through synchronizedSet, which
            // throws on null.
            return synchronizedSet((BooleanSet) this.set.toMutable());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // A bare BooleanSet never equals its wrapper, even when it holds the same elements.
            if (!(o instanceof SynchronizedSet)) {
                return false;
            }
            SynchronizedSet that = (SynchronizedSet) o;
            return Objects.equals(this.set, that.set);
        }

        @Override
        public int hashCode() {
            // Objects.hash of one value gives 31 + that value's hashCode, so an inner hash of 5
            // gives 36.
            return Objects.hash(this.set);
        }
    }

    /**
     * Push, pop, remove, clear and the front and back peeks are synchronized, but a peek followed
     * by a pop is not atomic.
     */
    private static final class SynchronizedSequence implements BooleanSequence {

        private final BooleanSequence sequence;

        /**
         * As with the set, this stores the sequence as given, so direct use of it bypasses this
         * wrapper's monitor.
         */
        SynchronizedSequence(BooleanSequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public synchronized boolean back() {
            return this.sequence.back();
        }

        @Override
        public synchronized boolean front() {
            return this.sequence.front();
        }

        @Override
        public synchronized void pushBack(boolean element) {
            this.sequence.pushBack(element);
        }

        @Override
        public synchronized void pushFront(boolean element) {
            this.sequence.pushFront(element);
        }

        /**
         * The pop runs under the wrapper's lock, and for an empty sequence it does whatever the
         * inner popBack does.
         */
        @Override
        public synchronized boolean popBack() {
            return this.sequence.popBack();
        }

        @Override
        public synchronized boolean popFront() {
            return this.sequence.popFront();
        }

        @Override
        public synchronized boolean remove(boolean element) {
            return this.sequence.remove(element);
        }

        @Override
        public synchronized boolean addAll(BooleanCollection other) {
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
        public synchronized BooleanSequence clone() {
            // The copy is made under the lock and then given its own wrapper.
            return new SynchronizedSequence(this.sequence.clone());
        }

        @Override
        public BooleanIterator iterator() {
            return this.sequence.iterator();
        }

        @Override
        public BooleanIterator reverseIterator() {
            // Reverse iteration, like forward iteration, runs without the lock.
            return this.sequence.reverseIterator();
        }

        @Override
        public boolean isMutable() {
            return this.sequence.isMutable();
        }

        @Override
        public synchronized BooleanSequence toMutable() {
            // The mutable copy goes through the factory again, so it is null-checked and
            // synchronized.
            return synchronizedSequence((BooleanSequence) this.sequence.toMutable());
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
            // Two sequence wrappers are equal when their inner sequences are equal, and the
            // wrappers themselves play no part.
            return Objects.equals(this.sequence, that.sequence);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.sequence);
        }
    }

    /**
     * Follows the same locking rule as the sequence wrapper, and contains locks too.
     */
    private static final class SynchronizedOrder implements BooleanOrder {

        private final BooleanOrder order;

        SynchronizedOrder(BooleanOrder order) {
            // The wrapper stores the given order as is, so only calls that pass through the
            // wrapper are serialized.
            this.order = order;
        }

        @Override
        public synchronized boolean contains(boolean element) {
            // Unlike size and iteration, the membership test takes the lock, so it does not
            // overlap a push, pop or remove made through this wrapper.
            return this.order.contains(element);
        }

        @Override
        public synchronized boolean back() {
            return this.order.back();
        }

        @Override
        public synchronized boolean front() {
            return this.order.front();
        }

        @Override
        public synchronized void pushBack(boolean element) {
            this.order.pushBack(element);
        }

        @Override
        public synchronized void pushFront(boolean element) {
            this.order.pushFront(element);
        }

        @Override
        public synchronized boolean popBack() {
            return this.order.popBack();
        }

        @Override
        public synchronized boolean popFront() {
            return this.order.popFront();
        }

        @Override
        public synchronized boolean remove(boolean element) {
            return this.order.remove(element);
        }

        @Override
        public synchronized boolean addAll(BooleanCollection other) {
            return this.order.addAll(other);
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        public synchronized BooleanOrder clone() {
            // The inner order is cloned under the lock and wrapped again, so the copy is
            // synchronized on its own monitor.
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
        public BooleanIterator iterator() {
            // The inner iterator is returned as is, outside the lock.
            return this.order.iterator();
        }

        @Override
        public BooleanIterator reverseIterator() {
            return this.order.reverseIterator();
        }

        @Override
        public boolean isMutable() {
            return this.order.isMutable();
        }

        @Override
        public synchronized BooleanOrder toMutable() {
            // The cast assumes the inner toMutable returns a BooleanOrder, and the result is
            // wrapped again through the factory.
            return synchronizedOrder((BooleanOrder) this.order.toMutable());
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
            // Equality between two order wrappers is decided by their inner orders alone.
            return Objects.equals(this.order, that.order);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.order);
        }
    }
}
