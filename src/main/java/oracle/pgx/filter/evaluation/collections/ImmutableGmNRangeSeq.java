/*
 * Presents the vertex id range 0 to length-1 as an immutable vertex sequence with int ids. Front
 * and back come from length. Every push, pop, remove and bulk add throws
 * UnsupportedOperationException. toMutable yields a synchronized array-backed deque holding the
 * ids.
 */
package oracle.pgx.filter.evaluation.collections;

import java.util.NoSuchElementException;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.collection.VertexCollections;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.sequence.VertexArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexSequence;

class ImmutableGmNRangeSeq extends ImmutableNRangeCollection<VertexSequence>
    implements VertexSequence {

  public ImmutableGmNRangeSeq(int length) {
    super(length);
  }

  /**
   * Returns 0 when the range holds at least one id; length 0 throws NoSuchElementException.
   */
  @Override
  public int front() {
    if (length < 1) {
      throw new NoSuchElementException();
    }
    return 0;
  }

  /**
   * For length 4 this returns 3, the highest id in the range.
   */
  @Override
  public int back() {
    if (length < 1) {
      throw new NoSuchElementException();
    }
    return length - 1;
  }

  /**
   * Removal is refused because the contents are defined by length alone.
   */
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
   * Bulk insertion from an int array is refused like the single-element mutators.
   */
  public void addAll(int[] data) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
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
  public ImmutableGmNRangeSeq clone() {
    return new ImmutableGmNRangeSeq(length);
  }

  /**
   * The mutable copy is a synchronized array-backed deque that receives the range's ids.
   */
  @Override
  protected VertexSequence createMutableCollection() {
    return VertexCollections.synchronizedSequence(new VertexArrayDeque());
  }
}
