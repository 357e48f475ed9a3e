package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Objects;

import oracle.pgx.runtime.collection.order.IntDequeOrder;
import oracle.pgx.runtime.collection.order.IntOrder;
import oracle.pgx.runtime.collection.sequence.IntArrayDeque;
import oracle.pgx.runtime.collection.sequence.IntSequence;
import oracle.pgx.runtime.collection.set.IntHashSet;
import oracle.pgx.runtime.collection.set.IntSet;

//CHECKSTYLE.OFF: HeaderDeclaration

/**
 * Utility class for creating synchronized/thread-safe wrappers of mutable {@link IntSet},
 * {@link IntSequence} and {@link IntOrder}.
 */
public final class IntCollections {

    /**
     * A utility class with only static factories, so it has no instances.
     */
    private IntCollections() {
    }

    /**
     * Synchronized version of {@code new IntHashSet()}
     *
     * @return synchronized set wrapper
     */
    public static IntSet synchronizedSet() {
        return synchronizedSet(new IntHashSet());
    }

    /**
     * Creates a synchronized wrapper of an {@link IntSet}.
     * <br><b>NOTE:</b> It is guaranteed that the wrapped instance is not accessed directly,
     * it is also safe to re-wrap the returned instance.
     *
     * @param original set to wrap
     * @return synchronized wrapper of original instance
     * @throws NullPointerException if the original instance is {@code null}
     */
    public static IntSet synchronizedSet(IntSet original) {
        Objects.requireNonNull(original);
        // The wrapper holds the only reference the factory creates. Callers that keep their own
        // reference to original bypass the lock.
        return new SynchronizedSet(original);
    }

    /**
     * Synchronized version of {@code new IntArrayDeque()}.
     *
     * @return synchronized sequence wrapper
     */
    public static IntSequence synchronizedSequence() {
        return synchronizedSequence(new IntArrayDeque());
    }

    /**
     * Creates a synchronized wrapper of an {@link IntSequence}.
     * <br><b>NOTE:</b> It is guaranteed that the wrapped instance is not accessed directly,
     * it is also safe to re-wrap the returned instance.
     *
     * @param original seqence to wrap
     * @return synchronized wrapper of original instance
     * @throws NullPointerException if the original instance is {@code null}
     */
    public static IntSequence synchronizedSequence(IntSequence original) {
        Objects.requireNonNull(original);
        return new SynchronizedSequence(original);
    }


    /**
     * Synchronized version of {@code new IntDequeOrder()}.
     *
     * @return synchronized order wrapper
     */
    public static IntOrder synchronizedOrder() {
        return synchronizedOrder(new IntDequeOrder());
    }


    /**
     * Creates a synchronized wrapper of an {@link IntOrder}.
     * <br><b>NOTE:</b> It is guaranteed that the wrapped instance is not accessed directly,
     * it is also safe to re-wrap the returned instance.
     *
     * @param original order to wrap
     * @return synchronized wrapper of original instance
     */
    public static IntOrder synchronizedOrder(IntOrder original) {
        // Unlike the set and sequence factories, null is not checked here, so a null order is only
        // detected when a method is first called.
        return new SynchronizedOrder(original);
    }

    /**
     * Writers lock on the wrapper itself. containsAll, size and the iterators are not
     * synchronized, so they may run during a write. Iterating needs external synchronization on
     * the wrapper.
     */
    private static final class SynchronizedSet implements IntSet {
        private final IntSet set;

        SynchronizedSet(IntSet set) {
            this.set = set;
        }

        @Override
        public synchronized boolean add(int elem) {
            return set.add(elem);
        }

        @Override
        public synchronized boolean contains(int elem) {
            return set.contains(elem);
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
        public synchronized boolean remove(int elem) {
            return set.remove(elem);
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
        public synchronized IntSet clone() {
            // The clone gets its own wrapper and therefore its own lock, independent of this one.
            return new SynchronizedSet(set.clone());
        }

        @Override
        public IntIterator intIterator() {
            return set.intIterator();
        }

        @Override
        public boolean isMutable() {
            return set.isMutable();
        }

        @Override
        public synchronized IntSet toMutable() {
            // The mutable copy is wrapped again so that it stays synchronized, but it uses a new
            // lock.
            return synchronizedSet((IntSet) set.toMutable());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Equality holds only between two wrappers of equal delegates. A wrapper never equals
            // the bare delegate, so the relation stays symmetric.
            if (!(o instanceof SynchronizedSet)) {
                return false;
            }
            SynchronizedSet that = (SynchronizedSet) o;
            return Objects.equals(set, that.set);
        }

        @Override
        public int hashCode() {
            return Objects.hash(set);
        }

        @Override
        public IntIterator iterator() {
            // The iterator is the primitive iterator. It is not synchronized, so
            // callers must hold the wrapper's monitor while iterating.
            return this.intIterator();
        }
    }

    /**
     * This uses the same locking scheme as SynchronizedSet. size and the iterators
     * are read without the lock, so calling front after checking size is not atomic.
     */
    private static final class SynchronizedSequence implements IntSequence {
        private final IntSequence sequence;

        SynchronizedSequence(IntSequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public synchronized int back() {
            // A concurrent pop can still run between the caller's emptiness
            // check and this read.
            return sequence.back();
        }

        @Override
        public synchronized int front() {
            return sequence.front();
        }

        @Override
        public synchronized void pushBack(int value) {
            sequence.pushBack(value);
        }

        @Override
        public synchronized void pushFront(int value) {
            sequence.pushFront(value);
        }

        @Override
        public synchronized int popBack() {
            return sequence.popBack();
        }

        @Override
        public synchronized int popFront() {
            return sequence.popFront();
        }

        @Override
        public synchronized boolean remove(int elem) {
            return sequence.remove(elem);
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
        public synchronized IntSequence clone() {
            return new SynchronizedSequence(sequence.clone());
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
        public boolean isMutable() {
            return sequence.isMutable();
        }

        @Override
        public synchronized IntSequence toMutable() {
            return synchronizedSequence((IntSequence) sequence.toMutable());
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
            return Objects.equals(sequence, that.sequence);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sequence);
        }

        @Override
        public IntIterator iterator() {
            return this.intIterator();
        }
    }

    /**
     * This uses the same locking scheme as the other wrappers. size and the iterators run without
     * the lock.
     */
    private static final class SynchronizedOrder implements IntOrder {
        private final IntOrder order;

        SynchronizedOrder(IntOrder order) {
            this.order = order;
        }

        @Override
        public synchronized boolean contains(int elem) {
            return order.contains(elem);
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
        public synchronized void pushBack(int value) {
            order.pushBack(value);
        }

        @Override
        public synchronized void pushFront(int value) {
            order.pushFront(value);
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
        public synchronized boolean remove(int elem) {
            return order.remove(elem);
        }

        @Override
        public synchronized boolean addAll(IntCollection other) {
            return order.addAll(other);
        }

        @Override
        public synchronized IntOrder clone() {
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
        public IntIterator intIterator() {
            return order.intIterator();
        }

        @Override
        public IntIterator reverseIterator() {
            return order.reverseIterator();
        }

        @Override
        public boolean isMutable() {
            return order.isMutable();
        }

        @Override
        public synchronized IntOrder toMutable() {
            return synchronizedOrder((IntOrder) order.toMutable());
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
            return Objects.equals(order, that.order);
        }

        @Override
        public int hashCode() {
            return Objects.hash(order);
        }

        @Override
        public IntIterator iterator() {
            return this.intIterator();
        }
    }
}

//CHECKSTYLE.ON: HeaderDeclaration
