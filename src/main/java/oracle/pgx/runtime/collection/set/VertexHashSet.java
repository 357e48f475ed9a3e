/*
 * Specializes the int hash set for vertices. It adds vertex-typed iteration and random element
 * selection. Each instance, clones included, creates its own non-deterministic random source.
 */
package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.ints.IntIterator;

import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.util.PgxRandom;

public final class VertexHashSet extends IntHashSet implements VertexSet {
  private final PgxRandom random;

  public VertexHashSet() {
    random = PgxRandom.createNonDeterministicRandom();
  }

  public VertexHashSet(int size) {
    super(size);
    random = PgxRandom.createNonDeterministicRandom();
  }

  private VertexHashSet(VertexHashSet other) {
    super(other);
    random = PgxRandom.createNonDeterministicRandom();
  }

  @Override
  public int getRandomElement() {
    if (isEmpty()) {
      return -1;
    }

    // toIntExact throws if the size exceeds the int range. The loop skips offset vertices and
    // returns the next, so offset 0 returns the first vertex in iteration order.
    int offset = random.rand(Math.toIntExact(size()));
    VertexIterator iterator = iterator();
    for (int i = 0; i < offset; i++) {
      iterator.nextVertex();
    }
    return iterator.nextVertex();
  }

  @Override
  public VertexIterator iterator() {
    // Wraps the parent's intIterator rather than this class's, because this class's intIterator
    // calls iterator() and would recurse.
    return VertexIterator.toVertexIterator(super.intIterator());
  }

  @Override
  public VertexHashSet clone() {
    return new VertexHashSet(this);
  }

  @Override
  public IntIterator intIterator() {
    return iterator();
  }
}
