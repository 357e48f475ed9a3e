/*
 * Models the vertex collection 0..n-1 without storing its elements: length is the only state,
 * iterators count through the range, and size reports it. Subclasses supply clone and
 * createMutableCollection, and toMutable uses the latter to materialize the range into a real
 * collection. add and clear throw UnsupportedOperationException.
 */
package oracle.pgx.filter.evaluation.collections;

import it.unimi.dsi.fastutil.ints.IntIterator;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * A VertexCollection that contains all elements from 0 to n-1 (n = size set on construction).
 */
@SuppressWarnings("unchecked")
public abstract class ImmutableNRangeCollection<MutableCollection extends VertexCollection> implements VertexCollection {

  protected final int length;

  public ImmutableNRangeCollection(int n) {
    this.length = n;
  }

  @Override
  public VertexIterator iterator() {
    return new SliceNodeIterator(length);
  }

  /**
   * @throws UnsupportedOperationException
   */
  @Override
  public boolean add(int vertex) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  /**
   * @throws UnsupportedOperationException
   */
  @Override
  public void clear() {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public long size() {
    return length;
  }

  @Override
  public abstract ImmutableNRangeCollection<MutableCollection> clone();

  @Override
  public long getSizeInBytes() {
    // Reports a constant footprint of one int regardless of n, because length is the only stored
    // value.
    return UnsafeUtils.SIZE_OF_Int;
  }

  @Override
  public MutableCollection toMutable() {
    MutableCollection mutableCollection = createMutableCollection();
    // Adds 0 through length-1 in ascending order; with length 0 the returned collection stays
    // empty.
    for (int i = 0; i < length; i++) {
      mutableCollection.add(i);
    }
    return mutableCollection;
  }

  protected abstract MutableCollection createMutableCollection();

  @Override
  public boolean isMutable() {
    return false;
  }

  @Override
  public IntIterator intIterator() {
    return iterator();
  }

  /**
   * Counts down: with length 3, nextInt returns 2, 1, 0 and then hasNext is false. nextInt does no
   * bound check, so callers must test hasNext first.
   */
  static final class SliceNodeReverseIterator implements VertexIterator {
    private int i;

    SliceNodeReverseIterator(int length) {
      i = length;
    }

    @Override
    public boolean hasNext() {
      return i > 0;
    }

    @Override
    public int nextInt() {
      return --i;
    }
  }

  private static final class SliceNodeIterator implements VertexIterator {
    private final int length;
    private int i;

    SliceNodeIterator(int length) {
      this.length = length;
      this.i = 0;
    }

    @Override
    public boolean hasNext() {
      return i < length;
    }

    @Override
    public int nextInt() {
      // Post-increment returns the current index before advancing, giving 0, 1, ..., length-1;
      // like the reverse iterator, it relies on callers checking hasNext.
      return i++;
    }
  }
}
