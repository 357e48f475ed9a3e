/*
 * Presents the edge id range 0 to length-1 as an immutable edge sequence. Front and back are
 * computed from length. All calls that would change the contents throw
 * UnsupportedOperationException. toMutable fills a synchronized array-backed deque sequence with
 * the ids in ascending order.
 */
package oracle.pgx.filter.evaluation.collections;

import java.util.NoSuchElementException;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.collection.EdgeCollections;
import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.collection.sequence.EdgeArrayDeque;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;

class ImmutableGmERangeSeq extends ImmutableERangeCollection<EdgeSequence>
    implements EdgeSequence {

  public ImmutableGmERangeSeq(long length) {
    super(length);
  }

  /**
   * Returns 0 whenever the range is non-empty; length 0 throws NoSuchElementException.
   */
  @Override
  public long front() {
    if (length < 1) {
      throw new NoSuchElementException();
    }
    return 0;
  }

  /**
   * For length 5 this returns 4; length 0 throws NoSuchElementException.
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
   * Bulk insertion is refused like the single-element mutators, whatever the array holds.
   */
  public void addAll(long[] data) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  /**
   * Shares the countdown iterator, yielding length-1 first and 0 last.
   */
  @Override
  public EdgeIterator reverseIterator() {
    return new ImmutableERangeCollection.SliceEdgeReverseIterator(length);
  }

  /**
   * A copy needs only the length, since the range holds no other state.
   */
  @Override
  public ImmutableGmERangeSeq clone() {
    return new ImmutableGmERangeSeq(length);
  }

  /**
   * toMutable adds the ids in ascending order into this synchronized deque, so the copy keeps the
   * range's order.
   */
  @Override
  protected EdgeSequence createMutableCollection() {
    return EdgeCollections.synchronizedSequence(new EdgeArrayDeque());
  }
}
