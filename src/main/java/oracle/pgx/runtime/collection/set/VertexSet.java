package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.VertexCollection;

/**
 * Vertex set whose elements are int vertex ids.
 */
public interface VertexSet extends IntSet, VertexCollection {

  /**
   * Get a random element from the vertex set.
   *
   * @return the random element, or -1 if the set is empty
   */
  int getRandomElement();

  /**
   * Narrows the return type so clones stay vertex sets.
   */
  VertexSet clone();
}
