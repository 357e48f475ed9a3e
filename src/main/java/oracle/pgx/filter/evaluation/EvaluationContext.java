package oracle.pgx.filter.evaluation;

import oracle.pgx.filter.nodes.RefType;

/**
 * Interface providing the contextual data required to evaluate an expression
 * for a specific vertex or edge.
 */
public interface EvaluationContext {

  /**
   * Returns whether the vertex with the specified {@code nodeId} in the vertex table
   * {@code nodeTableId} has a property with the specified {@code propertyName}.
   *
   * @param nodeTableId The vertex table id.
   * @param nodeId The vertex id.
   * @param propertyName The name of the property that is referenced.
   *
   * @return whether the specified vertex has the specified property
   */
  boolean nodeHasProperty(int nodeTableId, int nodeId, String propertyName);

  /**
   * Returns whether the edge with the specified {@code edgeId} in the edge table
   * {@code edgeTableId} has a property with the specified {@code propertyName}.
   *
   * @param edgeTableId The edge table id.
   * @param edgeId The edge id.
   * @param propertyName The name of the property that is referenced.
   *
   * @return whether the specified edge has the specified property
   */
  boolean edgeHasProperty(int edgeTableId, long edgeId, String propertyName);

  /**
   * Returns the out-degree of the node specified by the {@code refType}, {@code tableId}
   * and {@code nodeId}.
   *
   * @param refType the RefType of the node with nodeId
   * @param tableId The table id of the node.
   * @param nodeId The id of the node.
   *
   * @return the long value of the out-degree
   */
  long getOutDegree(RefType refType, int tableId, int nodeId);

  /**
   * Returns the in-degree of the node specified by the {@code refType}, {@code tableId}
   * and {@code nodeId}.
   *
   * @param refType the RefType of the node with nodeId
   * @param tableId The table id of the node.
   * @param nodeId The id of the node.
   *
   * @return the long value of the in-degree
   */
  long getInDegree(RefType refType, int tableId, int nodeId);

  /**
   * Gets the table id referenced by the given RefType at the current step.
   *
   * @param refType The RefType of the referenced element
   * @param currentStepId The current step id.
   *
   * @return the table id
   */
  int getTableIdByRefType(RefType refType, int currentStepId);

  /**
   * Gets the id referenced by the given RefType at the current step.
   *
   * @param refType The RefType of the referenced element
   * @param currentStepId The current step id.
   *
   * @return the element id
   */
  long getIdByRefType(RefType refType, int currentStepId);
}
