package oracle.pgx.runtime.collection;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A collection of other collections.
 * Supports pushing and popping at both ends; elements are copied on push and on pop.
 *
 * @param <C> the collection type which should be contained
 */
public class GmCollectionCollection<C extends GmCollection> {

  private Deque<C> deque;

  public GmCollectionCollection() {
    deque = new LinkedList<>();
  }

  public Iterator<C> iterator() {
    return deque.iterator();
  }

  public void clear() {
    deque.clear();
  }

  public int size() {
    return deque.size();
  }

  public void pushBack(C e) {
    // Stores a clone, so later changes to the caller's collection do not reach the stored copy.
    deque.addLast((C) e.clone());
  }

  public void pushFront(C e) {
    deque.addFirst((C) e.clone());
  }

  public C popBack() {
    // Throws NullPointerException when empty, since pollLast returns null. The popped element is
    // cloned again before it is returned.
    return (C) deque.pollLast().clone();
  }

  public C popFront() {
    // Throws NullPointerException when empty; returns a fresh clone of the removed element.
    return (C) deque.pollFirst().clone();
  }
}
