/*
 * Specializes the long hash set for edges. It adds edge-typed iteration and random element
 * selection. Each instance, clones included, creates its own non-deterministic random source.
 */
package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.longs.LongIterator;

import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.util.PgxRandom;

public final class EdgeHashSet extends LongHashSet implements EdgeSet {
  private final PgxRandom random;

  public EdgeHashSet() {
    random = PgxRandom.createNonDeterministicRandom();
  }

  public EdgeHashSet(int size) {
    super(size);
    random = PgxRandom.createNonDeterministicRandom();
  }

  private EdgeHashSet(EdgeHashSet other) {
    super(other);
    random = PgxRandom.createNonDeterministicRandom();
  }

  @Override
  public long getRandomElement() {
    if (isEmpty()) {
      return -1L;
    }

    // The size must fit in an int or toIntExact throws. The iterator is advanced offset times and
    // the next edge is returned. For example, offset 2 in a five-edge set yields the third edge in
    // iteration order.
    int offset = random.rand(Math.toIntExact(size()));
    EdgeIterator iterator = iterator();
    for (int i = 0; i < offset; i++) {
      iterator.nextEdge();
    }
    return iterator.nextEdge();
  }

  @Override
  public EdgeIterator iterator() {
    return new EdgeIterator() {
      // Uses the parent's longIterator because this class's longIterator calls iterator(), so
      // calling it here would recurse without end.
      private final LongIterator iterator = EdgeHashSet.super.longIterator();

      @Override
      public long nextLong() {
        return iterator.nextLong();
      }

      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }
    };
  }

  @Override
  public EdgeHashSet clone() {
    return new EdgeHashSet(this);
  }

  @Override
  public LongIterator longIterator() {
    return iterator();
  }
}
