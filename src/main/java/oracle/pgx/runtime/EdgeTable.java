package oracle.pgx.runtime;

import oracle.pgx.common.types.Direction;
import oracle.pgx.runtime.gmgraphwithdelta.NodeConsumerWithDouble;
import oracle.pgx.runtime.keymapping.KeyMapping;
import oracle.pgx.runtime.property.GmDoubleProperty;

/**
 * The internal representation of a compressed sparse row edge table.
 */
public interface EdgeTable extends oracle.pgx.runtime.common.EdgeTable, EntityTable {

  /**
   * Source and destination tables may differ, which is why numSourceVertices and
   * numDestinationVertices are separate.
   */
  public VertexTable getSourceTable();

  public VertexTable getDestinationTable();

  /**
   * With a direction given, these say which table plays the source role and which plays the
   * destination role for that traversal.
   */
  public VertexTable getSourceTableForDirection(Direction dir);

  public VertexTable getDestinationTableForDirection(Direction dir);

  @Override
  default public KeyMapping getKeyMapping() {
    return getEdgeKeyMapping();
  }

  public EdgeKeyMapping getEdgeKeyMapping();

  /**
   * Implicit construction of reverse edges.
   */
  void makeReverseEdges();

  /**
   * Whether the edges of each source are ordered by destination, so that neighbors sharing an id
   * sit next to each other.
   */
  public boolean isSemiSorted();

  // numSourceVertices() is the number of source vertices.
  // numDestinationVertices() is the number of destination vertices.
  public int numSourceVertices();

  public int numDestinationVertices();

  public long numEdges();

  public long localOutDegree(int nodeIdx);

  public long localInDegree(int nodeIdx);

  // Provides the ability to iterate through a collection of vertices adjacent to
  // node nodeIdx, using the corresponding out CSR containing endpoints of edges
  // with source node nodeIdx.
  public void localIterateNeighbors(int nodeIdx, NodeConsumer consumer);

  // Provides the ability to iterate through a collection of vertices adjacent to
  // node nodeIdx, using the corresponding out CSR containing endpoints of edges
  // with source node nodeIdx, whereby the index of the edge is passed in addition
  // to the vertex id to the consumer.
  public void localIterateNeighbors(int nodeIdx, NodeConsumerWithIndex consumer);

  /**
   * Passes each neighbor of nodeIdx to the consumer together with that edge's value in edgeProp.
   */
  public void localIterateWithProperty(
      int nodeIdx,
      GmDoubleProperty edgeProp,
      NodeConsumerWithDouble consumer
  );

  // Iterates the incoming neighbors of destNodeIdx using the reverse edges.
  public void localIterateNeighborsRev(int destNodeIdx, NodeConsumer consumer);

  /**
   * Same as the reverse iteration above, but the consumer also receives the edge index.
   */
  public void localIterateNeighborsRev(int destNodeIdx, NodeConsumerWithIndex consumer);
}
