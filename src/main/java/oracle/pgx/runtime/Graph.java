package oracle.pgx.runtime;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.commonneighbor.CommonNeighborStrategy;
import oracle.pgx.runtime.commonneighbor.LocalCommonNeighborContext;
import oracle.pgx.runtime.gmgraphwithdelta.NodeConsumerWithDouble;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Basic graph functions, such as vertex key mapping operations, degrees and neighbor iteration.
 */
public interface Graph extends MemoryResource, Measurable {

  /**
   * Enables reverse iteration.
   */
  void makeReverseEdges();

  /**
   * True if the order of the edge-iterators returned is non-decreasing. False if there is no such
   * guarantee.
   */
  boolean isSemiSorted();

  /**
   * DEPRECATED: Use {@link #numVertices()} instead.
   */
  @Deprecated
  int numNodes();

  /**
   * Number of vertices in the graph.
   */
  long numVertices();

  /** Number of edges in the graph. */
  long numEdges();

  /** Node degree in forward adjacency list. */
  long outDegree(int node);

  /** Node degree in backward adjacency list. */
  long inDegree(int node);

  /**
   * Iterates over the neighbors of the given node.
   * @param node the source
   * @param consumer the consumer to call for each neighbor
   */
  void iterateNeighbors(int node, NodeConsumer consumer);

  /**
   * An overload of iterateNeighbors for a NodeConsumerWithIndex, in the same forward direction.
   */
  void iterateNeighbors(int node, NodeConsumerWithIndex consumer);

  /**
   * Forward neighbors of node, reported together with a value from the given double property.
   */
  void iterateWithProperty(int node, GmDoubleProperty property, NodeConsumerWithDouble consumer);

  /**
   * Iterates over the reverse neighbors of the given node.
   *
   * @param node the source
   * @param consumer the consumer to call for each neighbor
   */
  void iterateNeighborsRev(int node, NodeConsumer consumer);

  /**
   * Reverse iteration is what makeReverseEdges enables, so that call may be needed first.
   */
  void iterateNeighborsRev(int node, NodeConsumerWithIndex consumer);

  void iterateCommonNeighbors(int srcNode, int dstNode, int commonNode, LocalCommonNeighborContext ctx);

  /**
   * Vertex ids are int throughout this interface, while numVertices and numEdges return long.
   */
  VertexKeyMapping getVertexKeyMapping();

  /**
   * The inverse of vertexIdToKey, using the graph's vertex key mapping.
   */
  int vertexKeyToId(Object key);

  Object vertexIdToKey(int id);

  CommonNeighborStrategy getCommonNeighborStrategy();
}
