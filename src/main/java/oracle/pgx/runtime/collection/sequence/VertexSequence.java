/*
 * Joins IntSequence with VertexCollection and narrows clone and reverseIterator to vertex-typed
 * results.
 */
package oracle.pgx.runtime.collection.sequence;

import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.VertexIterator;

public interface VertexSequence extends IntSequence, VertexCollection {

  @Override
  VertexSequence clone();

  @Override
  VertexIterator reverseIterator();

}
