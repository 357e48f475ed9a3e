/*
 * Presents the vertex id range 0 to length-1 as an immutable vertex order, with int ids and an int
 * length. contains, front and back are answered with bounds arithmetic. Every push, pop and remove
 * call throws UnsupportedOperationException. toMutable produces a synchronized deque-backed vertex
 * order.
 */
package oracle.pgx.filter.evaluation.collections;

import java.util.NoSuchElementException;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.collection.VertexCollections;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.order.VertexDequeOrder;
import oracle.pgx.runtime.collection.order.VertexOrder;

class ImmutableGmNRangeOrder extends ImmutableNRangeCollection<VertexOrder> implements VertexOrder {

  public ImmutableGmNRangeOrder(int length) {
    super(length);
  }

  /**
   * A bounds check, e.g. for length 4, ids 0 to 3 are contained and 4 is not.
   */
  @Override
  public boolean contains(int element) {
    return element >= 0 && element < length;
  }

  /**
   * The range always starts at 0, so a non-empty order has front 0.
   */
  @Override
  public int front() {
    if (length < 1) {
      throw new NoSuchElementException();
    }
    return 0;
  }

  /**
   * For length 4 the back is 3; an empty range throws NoSuchElementException.
   */
  @Override
  public int back() {
    if (length < 1) {
      throw new NoSuchElementException();
    }
    return length - 1;
  }

  @Override
  public boolean remove(int element) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public void pushBack(int n) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public void pushFront(int n) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public int popBack() {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public int popFront() {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  /**
   * Gives the same bounds test as contains, e.g. false for -1 and for length itself.
   */
  public boolean isIn(int n) {
    return n >= 0 && n < length;
  }

  /**
   * Builds the vertex countdown iterator from the range length.
   */
  @Override
  public VertexIterator reverseIterator() {
    return new ImmutableNRangeCollection.SliceNodeReverseIterator(length);
  }

  /**
   * A copy needs only the length, since the range holds no other state.
   */
  @Override
  public ImmutableGmNRangeOrder clone() {
    return new ImmutableGmNRangeOrder(length);
  }

  /**
   * The copy made by toMutable is a deque-backed vertex order wrapped for synchronized access.
   */
  @Override
  protected VertexOrder createMutableCollection() {
    return VertexCollections.synchronizedOrder(new VertexDequeOrder());
  }
}
