/*
 * Represents the vertex set {0, 1, ..., n-1} by storing only n, so membership and random sampling
 * are plain arithmetic instead of lookups. Iteration, size and conversion come from
 * ImmutableNRangeCollection, whose toMutable fills the synchronized hash set built here. Every
 * mutating method throws UnsupportedOperationException.
 */
package oracle.pgx.filter.evaluation.collections;

import java.util.Random;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.collection.VertexCollections;
import oracle.pgx.runtime.collection.set.IntSet;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;

/**
 * A VertexSet that contains all elements from 0 to n-1 (n = size set on construction).
 */
class ImmutableGmNRangeSet extends ImmutableNRangeCollection<VertexSet> implements VertexSet {

  /**
   * Static, so all instances share this generator; getRandomElement draws from it.
   */
  private static final Random RANDOM = new Random();

  public ImmutableGmNRangeSet(int n) {
    super(n);
  }

  @Override
  public boolean contains(int vertex) {
    // Membership is a range test rather than a lookup: with length 4, vertices 0 to 3 are members
    // while -1 and 4 are not.
    return vertex >= 0 && vertex < length;
  }

  @Override
  public ImmutableGmNRangeSet clone() {
    return new ImmutableGmNRangeSet(length);
  }

  @Override
  protected VertexSet createMutableCollection() {
    // Presized to length, since toMutable adds exactly length elements to it.
    return VertexCollections.synchronizedSet(new VertexHashSet(length));
  }

  @Override
  public boolean containsAll(IntSet superSet) {
    ImmutableGmNRangeSet set = (ImmutableGmNRangeSet) superSet;
    return this.length <= set.length;
  }

  @Override
  public int getRandomElement() {
    // An empty range has no element to pick, so -1 is returned; otherwise nextInt yields a value
    // uniformly in 0 to length-1.
    if (this.size() == 0) {
      return -1;
    }
    return RANDOM.nextInt(this.length);
  }

  // Immutable set

  /**
   * @throws UnsupportedOperationException
   */
  @Override
  public boolean remove(int node) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  /**
   * @throws UnsupportedOperationException
   */
  @Override
  public boolean removeAll(IntSet other) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  /**
   * @throws UnsupportedOperationException
   */
  @Override
  public boolean addAll(IntSet other) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

  /**
   * @throws UnsupportedOperationException
   */
  @Override
  public boolean retainAll(IntSet other) {
    throw new UnsupportedOperationException(ErrorMessages.getMessage("IMMUTABLE_COLLECTION"));
  }

}
