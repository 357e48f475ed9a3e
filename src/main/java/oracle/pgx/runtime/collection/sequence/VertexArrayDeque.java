/*
 * Specializes IntArrayDeque as a VertexSequence: storage, pushes and pops are inherited unchanged,
 * and only iterator, reverseIterator and clone are overridden so their results carry vertex types.
 */
package oracle.pgx.runtime.collection.sequence;

import oracle.pgx.runtime.collection.MutableCollection;
import oracle.pgx.runtime.collection.VertexIterator;

public final class VertexArrayDeque extends IntArrayDeque implements VertexSequence, MutableCollection<Integer> {

  public VertexArrayDeque() {
    super();
  }

  public VertexArrayDeque(int size) {
    super(size);
  }

  /**
   * Used by clone so the copy keeps the VertexArrayDeque type.
   */
  private VertexArrayDeque(VertexArrayDeque other) {
    super(other);
  }

  @Override
  public VertexIterator iterator() {
    return VertexIterator.toVertexIterator(super.iterator());
  }

  @Override
  public VertexIterator reverseIterator() {
    return VertexIterator.toVertexIterator(super.reverseIterator());
  }

  @Override
  public VertexArrayDeque clone() {
    return new VertexArrayDeque(this);
  }
}
