/*
 * Declares a releasable, cloneable list of paths whose vertices and edges each carry an int table
 * id; the getters take a path index i and a position j within that path.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.common.util.MemoryResource;

public interface BigPathList extends MemoryResource, Cloneable {
  void addPathStart();
  void addPathEnd();
  void addVertex(int vertex, int tableId);
  void addEdge(long edge, int tableId);
  long getPathLength(long i);
  int getVertex(long i, long j);
  int getVertexTable(long i, long j);
  long getEdge(long i, long j);
  int getEdgeTable(long i, long j);
  BigPathList clone();
  long size();
  long getTotalPathsEdgeSize();
  long getTotalPathsVertexSize();
  void resize(long maxVertexId, long maxEdgeId, long size);
}
