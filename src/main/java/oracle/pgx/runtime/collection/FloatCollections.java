/*
 * Builds thread-shared views of float sets, sequences and orders: each factory either wraps a
 * caller's collection or first creates a FloatHashSet, FloatArrayDeque or FloatDequeOrder and
 * wraps that. Every wrapper forwards each call to the single collection it holds. Its synchronized
 * methods lock on the wrapper object itself, so only calls made through the same wrapper exclude
 * one another. clone and toMutable return new wrappers with their own locks, and size, isMutable
 * and the iterators read the backing collection without locking.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.floats.FloatIterator;

import java.util.Objects;

import oracle.pgx.runtime.collection.order.FloatDequeOrder;
import oracle.pgx.runtime.collection.order.FloatOrder;
import oracle.pgx.runtime.collection.sequence.FloatArrayDeque;
import oracle.pgx.runtime.collection.sequence.FloatSequence;
import oracle.pgx.runtime.collection.set.FloatHashSet;
import oracle.pgx.runtime.collection.set.FloatSet;

/**
 * Provides static functions to operate on float collections.
 */
public final class FloatCollections {

  /**
   * No instances can be made from outside, so all access goes through the static factories.
   */
  private FloatCollections() {

  }

  /**
   * Creates a new, empty synchronized {@link FloatSet}.
   *
   * @return a new synchronized FloatSet
   */
  public static FloatSet synchronizedSet() {
    return synchronizedSet(new FloatHashSet());
  }

  /**
   * Creates a new synchronized view onto the given {@link FloatSet}.
   *
   * @param original the original set
   * @return a new synchronized view onto the set
   */
  public static FloatSet synchronizedSet(FloatSet original) {
    // A null set fails here with NullPointerException at creation time, rather than at the first
    // forwarded call.
    Objects.requireNonNull(original);
    return new SynchronizedSet(original);
  }

  /**
   * Creates a new, empty synchronized {@link FloatSequence}.
   *
   * @return a new synchronized FloatSequence
   */
  public static FloatSequence synchronizedSequence() {
    // The fresh FloatArrayDeque is reachable only through the returned wrapper, so every access to
    // it goes through the wrapper's lock.
    return synchronizedSequence(new FloatArrayDeque());
  }

  /**
   * Creates a new synchronized view onto the given {@link FloatSequence}.
   *
   * @param original the original sequence
   * @return a new synchronized view onto the sequence
   */
  public static FloatSequence synchronizedSequence(FloatSequence original) {
    Objects.requireNonNull(original);
    return new SynchronizedSequence(original);
  }

  /**
   * Creates a new, empty synchronized {@link FloatOrder}.
   *
   * @return synchronized empty FloatOrder
   */
  public static FloatOrder synchronizedOrder() {
    return synchronizedOrder(new FloatDequeOrder());
  }

  /**
   * Creates a new synchronized view onto the given {@link FloatOrder}.
   *
   * @param original the original order
   * @return a new synchronized view onto the order
   */
  public static FloatOrder synchronizedOrder(FloatOrder original) {
    return new SynchronizedOrder(original);
  }

  /**
   * Locks on itself for mutating calls and contains; containsAll, size and iterator run without
   * the lock.
   */
  private static final class SynchronizedSet implements FloatSet {

    /**
     * This is the only state and is never replaced; writes made through any other reference to
     * this set bypass this wrapper's lock.
     */
    private final FloatSet set;

    SynchronizedSet(FloatSet set) {
      this.set = set;
    }

    @Override
    public synchronized boolean add(float element) {
      return set.add(element);
    }

    @Override
    public synchronized boolean contains(float element) {
      return set.contains(element);
    }

    @Override
    public synchronized boolean addAll(FloatCollection other) {
      // The lock is held for the whole bulk add, so locked calls from other threads wait until
      // every element of other has been offered.
      return set.addAll(other);
    }

    @Override
    public synchronized void clear() {
      set.clear();
    }

    @Override
    public synchronized boolean remove(float element) {
      return set.remove(element);
    }

    @Override
    public boolean containsAll(FloatSet other) {
      // Runs unlocked, so it may observe the set while add, remove or retainAll is partway through
      // on another thread.
      return set.containsAll(other);
    }

    @Override
    public synchronized boolean retainAll(FloatSet other) {
      return set.retainAll(other);
    }

    @Override
    public synchronized boolean removeAll(FloatSet other) {
      return set.removeAll(other);
    }

    @Override
    public long size() {
      // This is an unlocked read, so nothing guarantees that it reflects the latest locked write
      // from another thread.
      return set.size();
    }

    @Override
    public synchronized FloatSet clone() {
      // Locks only while the backing set is cloned; the returned wrapper has its own monitor, so
      // later calls on the copy and on this wrapper do not exclude each other.
      return new SynchronizedSet(set.clone());
    }

    @Override
    public FloatIterator iterator() {
      // Returns the backing iterator directly. A caller that must not see concurrent changes
      // should hold synchronized on the wrapper for the whole loop, since every mutator locks on
      // this same object.
      return set.iterator();
    }

    @Override
    public boolean isMutable() {
      return set.isMutable();
    }

    @Override
    public synchronized FloatSet toMutable() {
      // The cast throws ClassCastException if the backing toMutable returns something other than a
      // FloatSet. The result goes through synchronizedSet, so it is null-checked and gets a fresh
      // wrapper.
      return synchronizedSet((FloatSet) set.toMutable());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Only another wrapper can match: a bare FloatSet with the same contents is unequal, and
      // equality then defers to the backing sets.
      if (!(o instanceof SynchronizedSet)) {
        return false;
      }
      SynchronizedSet other = (SynchronizedSet) o;
      return Objects.equals(set, other.set);
    }

    @Override
    public int hashCode() {
      // Objects.hash wraps the set in a one-element array, giving 31 plus the set's hash, so a set
      // hashing to 5 yields 36. Equal wrappers agree because equal backing sets must hash alike.
      return Objects.hash(set);
    }
  }

  /**
   * Locks mutating calls, front and back; size and both iterators read without the lock.
   */
  private static final class SynchronizedSequence implements FloatSequence {

    private final FloatSequence sequence;

    SynchronizedSequence(FloatSequence sequence) {
      this.sequence = sequence;
    }

    @Override
    public synchronized float back() {
      // Each locked call is atomic on its own. Reading back and then calling popBack takes the
      // lock twice, so another thread may pop in between unless the caller holds synchronized on
      // the wrapper around both calls.
      return sequence.back();
    }

    @Override
    public synchronized float front() {
      return sequence.front();
    }

    @Override
    public synchronized void pushBack(float element) {
      sequence.pushBack(element);
    }

    @Override
    public synchronized void pushFront(float element) {
      sequence.pushFront(element);
    }

    @Override
    public synchronized float popBack() {
      return sequence.popBack();
    }

    @Override
    public synchronized float popFront() {
      return sequence.popFront();
    }

    @Override
    public synchronized boolean remove(float element) {
      return sequence.remove(element);
    }

    @Override
    public synchronized boolean addAll(FloatCollection other) {
      // Holding the lock across the whole addAll keeps pushes from other threads from interleaving
      // with the added elements.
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
    public synchronized FloatSequence clone() {
      return new SynchronizedSequence(sequence.clone());
    }

    @Override
    public FloatIterator iterator() {
      return sequence.iterator();
    }

    @Override
    public FloatIterator reverseIterator() {
      // Like iterator, this walks the backing sequence without the lock, so concurrent pushes or
      // pops through the wrapper are not excluded.
      return sequence.reverseIterator();
    }

    @Override
    public boolean isMutable() {
      return sequence.isMutable();
    }

    @Override
    public synchronized FloatSequence toMutable() {
      // Unlike isMutable, this conversion holds the lock while the backing sequence builds its
      // mutable form.
      return synchronizedSequence((FloatSequence) sequence.toMutable());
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
      return Objects.equals(sequence, other.sequence);
    }

    @Override
    public int hashCode() {
      return Objects.hash(sequence);
    }
  }

  /**
   * Locks mutating calls, contains, front and back; size and both iterators read without the
   * lock.
   */
  private static final class SynchronizedOrder implements FloatOrder {

    private final FloatOrder order;

    SynchronizedOrder(FloatOrder order) {
      this.order = order;
    }

    @Override
    public synchronized boolean contains(float element) {
      // contains is locked here as in the set wrapper, so a lookup cannot interleave with a push,
      // pop or remove made through this wrapper.
      return order.contains(element);
    }

    @Override
    public synchronized float back() {
      return order.back();
    }

    @Override
    public synchronized float front() {
      return order.front();
    }

    @Override
    public synchronized void pushBack(float element) {
      order.pushBack(element);
    }

    @Override
    public synchronized void pushFront(float element) {
      order.pushFront(element);
    }

    @Override
    public synchronized float popBack() {
      return order.popBack();
    }

    @Override
    public synchronized float popFront() {
      return order.popFront();
    }

    @Override
    public synchronized boolean remove(float element) {
      return order.remove(element);
    }

    @Override
    public synchronized boolean addAll(FloatCollection other) {
      return order.addAll(other);
    }

    @Override
    public synchronized FloatOrder clone() {
      // The copy's wrapper is new, so the clone and this order share no lock afterwards.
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
    public FloatIterator iterator() {
      return order.iterator();
    }

    @Override
    public FloatIterator reverseIterator() {
      return order.reverseIterator();
    }

    @Override
    public boolean isMutable() {
      return order.isMutable();
    }

    @Override
    public synchronized FloatOrder toMutable() {
      return synchronizedOrder((FloatOrder) order.toMutable());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // As with the set and sequence wrappers, only another SynchronizedOrder can be equal, and
      // the comparison defers to the backing orders.
      if (!(o instanceof SynchronizedOrder)) {
        return false;
      }
      SynchronizedOrder other = (SynchronizedOrder) o;
      return Objects.equals(order, other.order);
    }

    @Override
    public int hashCode() {
      // Same derivation as the set wrapper: 31 plus the backing order's hash.
      return Objects.hash(order);
    }
  }
}
