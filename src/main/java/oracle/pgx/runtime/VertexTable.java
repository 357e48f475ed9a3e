/*
 * Runtime view of one vertex table. It exposes the edge tables that start or end at it, optionally
 * filtered by direction, along with its vertex count, each vertex's degrees and the mapping
 * between int vertex ids and keys. The generic KeyMapping that EntityTable asks for is served by
 * the vertex-specific mapping.
 */
package oracle.pgx.runtime;

import java.util.Set;

import oracle.pgx.common.types.Direction;
import oracle.pgx.runtime.keymapping.KeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

public interface VertexTable extends oracle.pgx.runtime.common.VertexTable, EntityTable {

<E extends EdgeTable>Set<E> getEdgeTablesWhereSource();

  <E extends EdgeTable>Set<E> getEdgeTablesWhereDestination();

  <E extends EdgeTable>Set<E> getEdgeTablesWhereSourceForDirection(Direction direction);

  <E extends EdgeTable>Set<E> getEdgeTablesWhereDestinationForDirection(Direction direction);

  int numVertices();

  long outDegree(int vertex);

  long inDegree(int vertex);

  @Override
  default KeyMapping getKeyMapping() {
    return getVertexKeyMapping();
  }

  VertexKeyMapping getVertexKeyMapping();

  int vertexKeyToId(Object key);

  Object vertexIdToKey(int vertexId);
}
