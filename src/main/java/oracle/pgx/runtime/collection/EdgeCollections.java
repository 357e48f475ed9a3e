package oracle.pgx.runtime.collection;

import java.util.Objects;

import oracle.pgx.runtime.collection.order.EdgeDequeOrder;
import oracle.pgx.runtime.collection.order.EdgeOrder;
import oracle.pgx.runtime.collection.sequence.EdgeArrayDeque;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.set.EdgeHashSet;
import oracle.pgx.runtime.collection.set.EdgeSet;
import oracle.pgx.runtime.collection.set.LongSet;

/**
 * Provides static functions to operate on edge collections
 */
public final class EdgeCollections {

  private EdgeCollections() {

  }

  /**
   * Creates a new, empty synchronized {@link EdgeSet}.
   *
   * @return a new synchronized EdgeSet
   */
  public static EdgeSet synchronizedSet() {
    // The default backing store is an EdgeHashSet; only this wrapper holds a reference to it, so
    // every access goes through the wrapper's lock.
    return synchronizedSet(new EdgeHashSet());
  }

  /**
   * Creates a new synchronized view onto the given {@link EdgeSet}.
   *
   * @param original the original EdgeSet
   * @return a new synchronized view onto the EdgeSet
   */
  public static EdgeSet synchronizedSet(EdgeSet original) {
    // Fails fast with a NullPointerException here rather than on the first delegated call.
    Objects.requireNonNull(original);
    // The wrapper is a view: it keeps the given set, so changes made directly on the original
    // bypass the lock.
    return new SynchronizedSet(original);
  }

  /**
   * Creates a new, empty synchronized {@link EdgeSequence}.
   *
   * @return a new synchronized EdgeSequence
   */
  public static EdgeSequence synchronizedSequence() {
    // The backing EdgeArrayDeque is reachable only through the returned wrapper.
    return synchronizedSequence(new EdgeArrayDeque());
  }

  /**
   * Creates a new synchronized view onto the given {@link EdgeSequence}.
   *
   * @param original the original EdgeSequence
   * @return a new synchronized view onto the EdgeSequence
   */
  public static EdgeSequence synchronizedSequence(EdgeSequence original) {
    // Fails fast with a NullPointerException here rather than on the first delegated call.
    Objects.requireNonNull(original);
    return new SynchronizedSequence(original);
  }

  /**
   * Creates a new, empty synchronized {@link EdgeOrder}.
   *
   * @return a new synchronized EdgeOrder
   */
  public static EdgeOrder synchronizedOrder() {
    // The backing EdgeDequeOrder is reachable only through the returned wrapper.
    return synchronizedOrder(new EdgeDequeOrder());
  }

  /**
   * Creates a new synchronized view onto the given {@link EdgeOrder}.
   *
   * @param original the original EdgeOrder
   * @return a new synchronized view onto the EdgeOrder
   */
  public static EdgeOrder synchronizedOrder(EdgeOrder original) {
    // Unlike the set and sequence factories, a null argument is accepted here and fails only when
    // a method is later called on the wrapper.
    return new SynchronizedOrder(original);
  }

  /**
   * Wrapper that locks on itself for mutating calls and contains. Reads such as size,
   * getRandomElement and iterator are not synchronized, so they may run while another thread is
   * mutating the backing set.
   */
  private static final class SynchronizedSet implements EdgeSet {

    private final EdgeSet set;

    SynchronizedSet(EdgeSet set) {
      this.set = set;
    }

    /**
     * Not synchronized; it may observe the set while another thread changes it.
     */
    @Override
    public long getRandomElement() {
      return set.getRandomElement();
    }

    @Override
    public synchronized boolean add(long element) {
      return set.add(element);
    }

    @Override
    public synchronized boolean contains(long element) {
      return set.contains(element);
    }

    /**
     * Holds this wrapper's lock for the whole bulk add, so other writers through this wrapper wait
     * until it is done. The argument itself is not locked.
     */
    @Override
    public synchronized boolean addAll(LongCollection other) {
      return set.addAll(other);
    }

    @Override
    public synchronized void clear() {
      set.clear();
    }

    @Override
    public synchronized boolean remove(long element) {
      return set.remove(element);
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

    /**
     * The copy gets its own wrapper and therefore its own lock, separate from this one.
     */
    @Override
    public synchronized EdgeSet clone() {
      return new SynchronizedSet(set.clone());
    }

    /**
     * Returns the backing iterator without locking; iterating while another thread mutates is not
     * guarded.
     */
    @Override
    public EdgeIterator iterator() {
      return set.iterator();
    }

    @Override
    public boolean isMutable() {
      return set.isMutable();
    }

    /**
     * Not synchronized, unlike the float variant; the result is wrapped again so the mutable copy
     * is also synchronized.
     */
    @Override
    public EdgeSet toMutable() {
      return synchronizedSet((EdgeSet) set.toMutable());
    }

    /**
     * Equality compares only the backing sets, so two wrappers around equal sets are equal. A
     * wrapper never equals the unwrapped set it holds.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof SynchronizedSet)) {
        return false;
      }
      SynchronizedSet other = (SynchronizedSet) o;
      return Objects.equals(set, other.set);
    }

    @Override
    public int hashCode() {
      // Derived from the backing set alone, consistent with equals.
      return Objects.hash(set);
    }
  }

  /**
   * Same locking scheme as SynchronizedSet: push, pop, remove, addAll, clear, clone, front and back
   * lock; size and the iterators do not.
   */
  private static final class SynchronizedSequence implements EdgeSequence {

    private final EdgeSequence sequence;

    SynchronizedSequence(EdgeSequence sequence) {
      this.sequence = sequence;
    }

    /**
     * A concurrent pop may change the end element between this read and a following pop.
     */
    @Override
    public synchronized long back() {
      return sequence.back();
    }

    @Override
    public synchronized long front() {
      return sequence.front();
    }

    @Override
    public synchronized void pushBack(long element) {
      sequence.pushBack(element);
    }

    @Override
    public synchronized void pushFront(long element) {
      sequence.pushFront(element);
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
    public synchronized boolean remove(long element) {
      return sequence.remove(element);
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

    /**
     * The clone is wrapped separately and does not share this lock.
     */
    @Override
    public synchronized EdgeSequence clone() {
      return new SynchronizedSequence(sequence.clone());
    }

    @Override
    public EdgeIterator iterator() {
      return sequence.iterator();
    }

    @Override
    public EdgeIterator reverseIterator() {
      return sequence.reverseIterator();
    }

    @Override
    public boolean isMutable() {
      return sequence.isMutable();
    }

    /**
     * The mutable copy is wrapped again so it stays synchronized.
     */
    @Override
    public EdgeSequence toMutable() {
      return synchronizedSequence((EdgeSequence) sequence.toMutable());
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
   * Locks mutating calls, contains, front and back. size and the iterators read the backing order
   * without the lock.
   */
  private static final class SynchronizedOrder implements EdgeOrder {

    private final EdgeOrder order;

    SynchronizedOrder(EdgeOrder order) {
      this.order = order;
    }

    @Override
    public synchronized boolean contains(long element) {
      return order.contains(element);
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
    public synchronized void pushBack(long element) {
      order.pushBack(element);
    }

    @Override
    public synchronized void pushFront(long element) {
      order.pushFront(element);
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
    public synchronized boolean remove(long element) {
      return order.remove(element);
    }

    @Override
    public synchronized boolean addAll(LongCollection other) {
      return order.addAll(other);
    }

    /**
     * The clone is wrapped separately and does not share this lock.
     */
    @Override
    public synchronized EdgeOrder clone() {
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
    public EdgeIterator iterator() {
      return order.iterator();
    }

    @Override
    public EdgeIterator reverseIterator() {
      return order.reverseIterator();
    }

    @Override
    public boolean isMutable() {
      return order.isMutable();
    }

    /**
     * Wrapped again so the mutable copy is also synchronized.
     */
    @Override
    public EdgeOrder toMutable() {
      return synchronizedOrder((EdgeOrder) order.toMutable());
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
      return Objects.hash(order);
    }
  }
}
