package oracle.pgx.runtime.collection;

import java.util.Iterator;
import java.util.Objects;

import oracle.pgx.runtime.collection.order.GenericDequeOrder;
import oracle.pgx.runtime.collection.order.GenericOrder;
import oracle.pgx.runtime.collection.sequence.GenericArrayDeque;
import oracle.pgx.runtime.collection.sequence.GenericSequence;
import oracle.pgx.runtime.collection.set.GenericHashSet;
import oracle.pgx.runtime.collection.set.GenericSet;

/**
 * Provides static functions to operate on generic collections.
 */
public final class GenericCollections {

  private GenericCollections() {

  }

  /**
   * Creates a new, empty synchronized {@link GenericSet}.
   *
   * @param <T> type parameter
   * @return a new synchronized GenericSet
   */
  public static <T> GenericSet<T> synchronizedSet() {
    // The backing GenericHashSet is reachable only through the returned wrapper.
    return synchronizedSet(new GenericHashSet<>());
  }

  /**
   * Creates a new synchronized view onto the given {@link GenericSet}.
   *
   * @param <T> type parameter
   * @param original the original GenericSet
   * @return a new synchronized view onto the GenericSet
   */
  public static <T> GenericSet<T> synchronizedSet(GenericSet<T> original) {
    // Fails fast with a NullPointerException here rather than on the first delegated call.
    Objects.requireNonNull(original);
    return new SynchronizedSet<>(original);
  }

  /**
   * Creates a new, empty synchronized {@link GenericSequence}.
   *
   * @param <T> type parameter
   * @return a new synchronized GenericSequence
   */
  public static <T> GenericSequence<T> synchronizedSequence() {
    return synchronizedSequence(new GenericArrayDeque<>());
  }

  /**
   * Creates a new synchronized view onto the given {@link GenericSequence}.
   *
   * @param <T> type parameter
   * @param original the original GenericSequence
   * @return a new synchronized view onto the GenericSequence
   */
  public static <T> GenericSequence<T> synchronizedSequence(GenericSequence<T> original) {
    Objects.requireNonNull(original);
    // The wrapper is a view; direct changes to the original bypass the lock.
    return new SynchronizedSequence<>(original);
  }

  /**
   * Creates a new, empty synchronized {@link GenericOrder}.
   *
   * @param <T> type parameter
   * @return a new synchronized GenericOrder
   */
  public static <T> GenericOrder<T> synchronizedOrder() {
    return synchronizedOrder(new GenericDequeOrder<>());
  }

  /**
   * Creates a new synchronized view onto the given {@link GenericOrder}.
   *
   * @param <T> type parameter
   * @param original the original GenericOrder
   * @return a new synchronized view onto the GenericOrder
   */
  public static <T> GenericOrder<T> synchronizedOrder(GenericOrder<T> original) {
    // A null argument is accepted here and fails only when the wrapper is used.
    return new SynchronizedOrder<>(original);
  }

  /**
   * Locks mutating calls and contains. It does not override equals or hashCode, so two wrappers
   * compare by identity, unlike the edge and float wrappers.
   */
  private static final class SynchronizedSet<T> implements GenericSet<T> {

    private final GenericSet<T> set;

    SynchronizedSet(GenericSet<T> set) {
      this.set = set;
    }

    @Override
    public synchronized boolean add(T element) {
      return set.add(element);
    }

    @Override
    public synchronized boolean contains(Object element) {
      return set.contains(element);
    }

    @Override
    public synchronized boolean addAll(GenericCollection<T> other) {
      return set.addAll(other);
    }

    @Override
    public synchronized void clear() {
      set.clear();
    }

    @Override
    public synchronized boolean remove(Object element) {
      return set.remove(element);
    }

    @Override
    public boolean containsAll(GenericSet<T> other) {
      return set.containsAll(other);
    }

    @Override
    public synchronized boolean retainAll(GenericSet<T> other) {
      return set.retainAll(other);
    }

    @Override
    public synchronized boolean removeAll(GenericSet<T> other) {
      return set.removeAll(other);
    }

    @Override
    public long size() {
      return set.size();
    }

    /**
     * The clone is wrapped separately and does not share this lock.
     */
    @Override
    public synchronized GenericSet<T> clone() {
      return new SynchronizedSet<>(set.clone());
    }

    @Override
    public Iterator<T> iterator() {
      return set.iterator();
    }

    @Override
    public boolean isMutable() {
      return set.isMutable();
    }

    @Override
    public GenericSet<T> toMutable() {
      return synchronizedSet((GenericSet<T>) set.toMutable());
    }
  }

  /**
   * Locks mutating calls, front and back, and keeps identity equality because equals is not
   * overridden.
   */
  private static final class SynchronizedSequence<T> implements GenericSequence<T> {

    private final GenericSequence<T> sequence;

    SynchronizedSequence(GenericSequence<T> sequence) {
      this.sequence = sequence;
    }

    @Override
    public synchronized T back() {
      return sequence.back();
    }

    @Override
    public synchronized T front() {
      return sequence.front();
    }

    @Override
    public synchronized void pushBack(T element) {
      sequence.pushBack(element);
    }

    @Override
    public synchronized void pushFront(T element) {
      sequence.pushFront(element);
    }

    @Override
    public synchronized T popBack() {
      return sequence.popBack();
    }

    @Override
    public synchronized T popFront() {
      return sequence.popFront();
    }

    @Override
    public synchronized boolean remove(Object element) {
      return sequence.remove(element);
    }

    @Override
    public synchronized boolean addAll(GenericCollection<T> other) {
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
    public synchronized GenericSequence<T> clone() {
      return new SynchronizedSequence<>(sequence.clone());
    }

    @Override
    public Iterator<T> iterator() {
      return sequence.iterator();
    }

    @Override
    public Iterator<T> reverseIterator() {
      return sequence.reverseIterator();
    }

    @Override
    public boolean isMutable() {
      return sequence.isMutable();
    }

    @Override
    public GenericSequence<T> toMutable() {
      return synchronizedSequence((GenericSequence<T>) sequence.toMutable());
    }
  }

  /**
   * Locks mutating calls, contains, front and back, and keeps identity equality because equals is
   * not overridden.
   */
  private static final class SynchronizedOrder<T> implements GenericOrder<T> {

    private final GenericOrder<T> order;

    SynchronizedOrder(GenericOrder<T> order) {
      this.order = order;
    }

    @Override
    public synchronized boolean contains(Object element) {
      return order.contains(element);
    }

    @Override
    public synchronized T back() {
      return order.back();
    }

    @Override
    public synchronized T front() {
      return order.front();
    }

    @Override
    public synchronized void pushBack(T element) {
      order.pushBack(element);
    }

    @Override
    public synchronized void pushFront(T element) {
      order.pushFront(element);
    }

    @Override
    public synchronized T popBack() {
      return order.popBack();
    }

    @Override
    public synchronized T popFront() {
      return order.popFront();
    }

    @Override
    public synchronized boolean remove(Object element) {
      return order.remove(element);
    }

    @Override
    public synchronized boolean addAll(GenericCollection<T> other) {
      return order.addAll(other);
    }

    /**
     * The clone is wrapped separately and does not share this lock.
     */
    @Override
    public synchronized GenericOrder<T> clone() {
      return new SynchronizedOrder<>(order.clone());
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
    public Iterator<T> iterator() {
      return order.iterator();
    }

    @Override
    public Iterator<T> reverseIterator() {
      return order.reverseIterator();
    }

    @Override
    public boolean isMutable() {
      return order.isMutable();
    }

    @Override
    public GenericOrder<T> toMutable() {
      return synchronizedOrder((GenericOrder<T>) order.toMutable());
    }
  }
}
