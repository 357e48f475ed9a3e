/*
 * Presents the edge id range 0 to length-1 as an immutable edge set. Membership and random picks
 * are computed from length alone. Every mutating operation throws UnsupportedOperationException.
 * toMutable copies the ids into a synchronized hash set sized for the range.
 */
package oracle.pgx.filter.evaluation.collections;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.collection.EdgeCollections;
import oracle.pgx.runtime.collection.set.EdgeHashSet;
import oracle.pgx.runtime.collection.set.EdgeSet;
import oracle.pgx.runtime.collection.set.LongSet;

class ImmutableGmERangeSet extends ImmutableERangeCollection<EdgeSet> implements EdgeSet {

  public ImmutableGmERangeSet(long length) {
    super(length);
  }

  @Override
  public boolean contains(long e) {
    // The range is a set of consecutive ids, so a bounds check is enough, e.g. length 3 contains
    // 0, 1 and 2.
    return e >= 0 && e < length;
  }

  @Override
  public ImmutableGmERangeSet clone() {
    return new ImmutableGmERangeSet(length);
  }

  @Override
  protected EdgeSet createMutableCollection() {
    // Math.toIntExact throws ArithmeticException if length exceeds the int range.
    return EdgeCollections.synchronizedSet(new EdgeHashSet(Math.toIntExact(length)));
  }

  @Override
  public boolean containsAll(LongSet superSet) {
    // Casts the argument to this type and compares only the two lengths, because both ranges start
    // at 0.
    return this.length <= ((ImmutableGmERangeSet) superSet).length;
  }

  @Override
  public long getRandomElement() {
    // An empty range returns -1.
    if (size() == 0L) {
      return -1L;
    }
    // floorMod maps any random long into 0 to size-1, even a negative one, e.g. -7 with size 5
    // gives 3.
    return Math.floorMod(RANDOM.nextLong(), size());
  }

  @Override
  public boolean remove(long e) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public boolean removeAll(LongSet other) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public boolean addAll(LongSet other) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  @Override
  public boolean retainAll(LongSet other) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }
}
