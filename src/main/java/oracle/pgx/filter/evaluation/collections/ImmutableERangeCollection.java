/*
 * Provides a read-only edge collection that represents ids 0 to length-1 without storing them.
 * Only the length is kept, so size, iteration and memory cost come from that one number. Mutating
 * calls throw UnsupportedOperationException. toMutable copies the range into a real collection
 * that the subclass chooses. The forward and reverse iterators count over the range.
 */
package oracle.pgx.filter.evaluation.collections;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.util.UnsafeUtils;

public abstract class ImmutableERangeCollection<MutableCollection extends EdgeCollection>
    implements EdgeCollection {

  /**
   * Number of ids in the range; the ids are exactly 0 through length-1.
   */
  protected final long length;

  public ImmutableERangeCollection(long length) {
    this.length = length;
  }

  @Override
  public EdgeIterator iterator() {
    return new SliceEdgeIterator(length);
  }

  @Override
  public boolean add(long e) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public long size() {
    return length;
  }

  @Override
  public abstract ImmutableERangeCollection<MutableCollection> clone();

  /**
   * Reports only the size of the stored length, since no element storage exists.
   */
  @Override
  public long getSizeInBytes() {
    return UnsafeUtils.SIZE_OF_Long;
  }

  /**
   * Materializes the range in ascending order, e.g. length 3 adds 0, 1 and 2 to the new
   * collection.
   */
  @Override
  public MutableCollection toMutable() {
    MutableCollection mutableCollection = createMutableCollection();
    for (long i = 0; i < length; i++) {
      mutableCollection.add(i);
    }
    return mutableCollection;
  }

  protected abstract MutableCollection createMutableCollection();

  @Override
  public boolean isMutable() {
    return false;
  }

  /**
   * Counts down from length-1 to 0, e.g. length 3 yields 2, 1, 0; it is package-visible so the
   * order and sequence subclasses can share it.
   */
  static final class SliceEdgeReverseIterator implements EdgeIterator {

    private long i;

    SliceEdgeReverseIterator(long length) {
      this.i = length;
    }

    @Override
    public boolean hasNext() {
      return i > 0L;
    }

    @Override
    public long nextLong() {
      return --i;
    }
  }

  /**
   * Counts up from 0 to length-1; length 0 gives no elements.
   */
  private static final class SliceEdgeIterator implements EdgeIterator {

    private final long length;
    private long i;

    SliceEdgeIterator(long length) {
      this.length = length;
      this.i = 0;
    }

    @Override
    public boolean hasNext() {
      return i < length;
    }

    @Override
    public long nextLong() {
      return this.i++;
    }
  }
}
