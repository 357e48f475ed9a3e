/*
 * Exposes the edge id range 0 to length-1 as an immutable edge order. Queries are answered
 * arithmetically from length. All push, pop and remove calls throw. toMutable produces a
 * synchronized deque-backed order.
 */
package oracle.pgx.filter.evaluation.collections;

import java.util.NoSuchElementException;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.collection.EdgeCollections;
import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.collection.order.EdgeDequeOrder;
import oracle.pgx.runtime.collection.order.EdgeOrder;

class ImmutableGmERangeOrder extends ImmutableERangeCollection<EdgeOrder> implements EdgeOrder {

  public ImmutableGmERangeOrder(long length) {
    super(length);
  }

  /**
   * The first id of any non-empty range is 0; an empty range has no front.
   */
  @Override
  public long front() {
    if (length < 1) {
      throw new NoSuchElementException();
    }
    return 0;
  }

  /**
   * The last id is length-1, e.g. 4 for length 5.
   */
  @Override
  public long back() {
    if (length < 1) {
      throw new NoSuchElementException();
    }
    return length - 1;
  }

  @Override
  public boolean remove(long element) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public void pushBack(long n) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public void pushFront(long n) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public long popBack() {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public long popFront() {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  /**
   * Membership is a bounds check, e.g. for length 5, ids 0 to 4 are contained but 5 and -1 are
   * not.
   */
  @Override
  public boolean contains(long n) {
    return n >= 0 && n < length;
  }

  @Override
  public EdgeIterator reverseIterator() {
    // Reuses the shared countdown iterator, so reverse iteration runs from length-1 down to 0.
    return new ImmutableERangeCollection.SliceEdgeReverseIterator(length);
  }

  @Override
  public ImmutableGmERangeOrder clone() {
    // A copy needs only the length, since the range holds no other state.
    return new ImmutableGmERangeOrder(length);
  }

  @Override
  protected EdgeOrder createMutableCollection() {
    // The copy made by toMutable is a deque-backed order wrapped for synchronized access.
    return EdgeCollections.synchronizedOrder(new EdgeDequeOrder());
  }
}
