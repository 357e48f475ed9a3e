package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.Objects;

import oracle.pgx.runtime.collection.order.LongDequeOrder;
import oracle.pgx.runtime.collection.order.LongOrder;
import oracle.pgx.runtime.collection.sequence.LongArrayDeque;
import oracle.pgx.runtime.collection.sequence.LongSequence;
import oracle.pgx.runtime.collection.set.LongHashSet;
import oracle.pgx.runtime.collection.set.LongSet;

//CHECKSTYLE.OFF: HeaderDeclaration

/**
 * Utility class for creating synchronized/thread-safe wrappers of mutable {@link LongSet},
 * {@link LongSequence} and {@link LongOrder}.
 */
public final class LongCollections {

    /**
     * A utility class with only static factories, so it has no instances.
     */
    private LongCollections() {
    }

    /**
     * Synchronized version of {@code new LongHashSet()}
     *
     * @return synchronized set wrapper
     */
    public static LongSet synchronizedSet() {
        return synchronizedSet(new LongHashSet());
    }

    /**
     * Creates a synchronized wrapper of an {@link LongSet}.
     * <br><b>NOTE:</b> It is guaranteed that the wrapped instance is not accessed directly,
     * it is also safe to re-wrap the returned instance.
     *
     * @param original set to wrap
     * @return synchronized wrapper of original instance
     * @throws NullPointerException if the original instance is {@code null}
     */
    public static LongSet synchronizedSet(LongSet original) {
        Objects.requireNonNull(original);
        // The wrapper holds the only reference the factory creates. Callers that keep their own
        // reference to original bypass the lock.
        return new SynchronizedSet(original);
    }

    /**
     * Synchronized version of {@code new LongArrayDeque()}.
     *
     * @return synchronized sequence wrapper
     */
    public static LongSequence synchronizedSequence() {
        return synchronizedSequence(new LongArrayDeque());
    }

    /**
     * Creates a synchronized wrapper of an {@link LongSequence}.
     * <br><b>NOTE:</b> It is guaranteed that the wrapped instance is not accessed directly,
     * it is also safe to re-wrap the returned instance.
     *
     * @param original seqence to wrap
     * @return synchronized wrapper of original instance
     * @throws NullPointerException if the original instance is {@code null}
     */
    public static LongSequence synchronizedSequence(LongSequence original) {
        Objects.requireNonNull(original);
        return new SynchronizedSequence(original);
    }


    /**
     * Synchronized version of {@code new LongDequeOrder()}.
     *
     * @return synchronized order wrapper
     */
    public static LongOrder synchronizedOrder() {
        return synchronizedOrder(new LongDequeOrder());
    }


    /**
     * Creates a synchronized wrapper of an {@link LongOrder}.
     * <br><b>NOTE:</b> It is guaranteed that the wrapped instance is not accessed directly,
     * it is also safe to re-wrap the returned instance.
     *
     * @param original order to wrap
     * @return synchronized wrapper of original instance
     */
    public static LongOrder synchronizedOrder(LongOrder original) {
        // Unlike the set and sequence factories, null is not checked here, so a null order is only
        // detected when a method is first called.
        return new SynchronizedOrder(original);
    }

    /**
     * Writers lock on the wrapper itself, as does contains. containsAll, size and the iterators
     * are not synchronized, so they may run during a write. Iterating needs external
     * synchronization on the wrapper.
     */
    private static final class SynchronizedSet implements LongSet {
        private final LongSet set;

        SynchronizedSet(LongSet set) {
            this.set = set;
        }

        @Override
        public synchronized boolean add(long elem) {
            return set.add(elem);
        }

        @Override
        public synchronized boolean contains(long elem) {
            // This is read under the lock, so it never observes a write that is still in progress.
            return set.contains(elem);
        }

        @Override
        public synchronized boolean addAll(LongCollection other) {
            return set.addAll(other);
        }

        @Override
        public synchronized void clear() {
            set.clear();
        }

        @Override
        public synchronized boolean remove(long elem) {
            return set.remove(elem);
        }

        @Override
        public boolean containsAll(LongSet other) {
            return set.containsAll(other);
        }

        @Override
        public synchronized boolean retainAll(LongSet other) {
            return set.retainAll(other);
        }

        @Override
        public synchronized boolean removeAll(LongSet other) {
            return set.removeAll(other);
        }

        @Override
        public long size() {
            return set.size();
        }

        @Override
        public synchronized LongSet clone() {
            // The clone gets its own wrapper and therefore its own lock, independent of this one.
            return new SynchronizedSet(set.clone());
        }

        @Override
        public LongIterator longIterator() {
            return set.longIterator();
        }

        @Override
        public boolean isMutable() {
            return set.isMutable();
        }

        @Override
        public synchronized LongSet toMutable() {
            // The mutable copy is wrapped again so that it stays synchronized, but it uses a new
            // lock.
            return synchronizedSet((LongSet) set.toMutable());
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
        public LongIterator iterator() {
            // The iterator is the primitive iterator. It is not synchronized, so
            // callers must hold the wrapper's monitor while iterating.
            return this.longIterator();
        }
    }

    /**
     * This uses the same locking scheme as SynchronizedSet. size and the iterators are read
     * without the lock, and calling front after checking size is not atomic.
     */
    private static final class SynchronizedSequence implements LongSequence {
        private final LongSequence sequence;

        SynchronizedSequence(LongSequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public synchronized long back() {
            // A concurrent pop can still run between the caller's emptiness check and this
            // read.
            return sequence.back();
        }

        @Override
        public synchronized long front() {
            return sequence.front();
        }

        @Override
        public synchronized void pushBack(long value) {
            sequence.pushBack(value);
        }

        @Override
        public synchronized void pushFront(long value) {
            sequence.pushFront(value);
        }

        @Override
        public synchronized long popBack() {
            return sequence.popBack();
        }

        @Override
        public synchronized long popFront() {
            return sequence.popFront();
        }

        @Override
        public synchronized boolean remove(long elem) {
            return sequence.remove(elem);
        }

        @Override
        public synchronized boolean addAll(LongCollection other) {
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
        public synchronized LongSequence clone() {
            return new SynchronizedSequence(sequence.clone());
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
        public boolean isMutable() {
            return sequence.isMutable();
        }

        @Override
        public synchronized LongSequence toMutable() {
            return synchronizedSequence((LongSequence) sequence.toMutable());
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
        public LongIterator iterator() {
            return this.longIterator();
        }
    }

    /**
     * This uses the same locking scheme as the other wrappers. size and the iterators run without
     * the lock.
     */
    private static final class SynchronizedOrder implements LongOrder {
        private final LongOrder order;

        SynchronizedOrder(LongOrder order) {
            this.order = order;
        }

        @Override
        public synchronized boolean contains(long elem) {
            return order.contains(elem);
        }

        @Override
        public synchronized long back() {
            return order.back();
        }

        @Override
        public synchronized long front() {
            return order.front();
        }

        @Override
        public synchronized void pushBack(long value) {
            order.pushBack(value);
        }

        @Override
        public synchronized void pushFront(long value) {
            order.pushFront(value);
        }

        @Override
        public synchronized long popBack() {
            return order.popBack();
        }

        @Override
        public synchronized long popFront() {
            return order.popFront();
        }

        @Override
        public synchronized boolean remove(long elem) {
            return order.remove(elem);
        }

        @Override
        public synchronized boolean addAll(LongCollection other) {
            return order.addAll(other);
        }

        @Override
        public synchronized LongOrder clone() {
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
        public LongIterator longIterator() {
            return order.longIterator();
        }

        @Override
        public LongIterator reverseIterator() {
            return order.reverseIterator();
        }

        @Override
        public boolean isMutable() {
            return order.isMutable();
        }

        @Override
        public synchronized LongOrder toMutable() {
            return synchronizedOrder((LongOrder) order.toMutable());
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
        public LongIterator iterator() {
            return this.longIterator();
        }
    }
}

//CHECKSTYLE.ON: HeaderDeclaration
