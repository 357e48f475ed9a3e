package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.EdgeCollection;

/**
 * Edge set whose elements are long edge ids.
 */
public interface EdgeSet extends LongSet, EdgeCollection {

  /**
   * Get a random element from the edge set.
   *
   * @return the random element, or -1 if the set is empty
   */
  long getRandomElement();

  /**
   * Narrows the return type so clones stay edge sets.
   */
  EdgeSet clone();
}
