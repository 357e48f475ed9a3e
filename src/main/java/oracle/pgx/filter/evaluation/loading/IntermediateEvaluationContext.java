/*
 * Answers filter-evaluation queries for one edge from an IntermediateLoadingResult instead of
 * graph tables. The edge is id 0, its source is node 0 and its destination is node 1, and degree
 * queries read the values stored on the result. Every property is reported present and every table
 * index is 0.
 */
package oracle.pgx.filter.evaluation.loading;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.RefType;

public final class IntermediateEvaluationContext implements EvaluationContext {

  @SuppressWarnings("FieldCanBeLocal")
  private final IntermediateLoadingResult intermediateLoadingResult;

  public IntermediateEvaluationContext(IntermediateLoadingResult intermediateLoadingResult) {
    this.intermediateLoadingResult = intermediateLoadingResult;
  }

  @Override
  public boolean nodeHasProperty(int tableIndex, int nodeId, String name) {
    return true;
  }

  @Override
  public boolean edgeHasProperty(int tableIndex, long edgeId, String name) {
    return true;
  }

  @Override
  public long getOutDegree(RefType refType, int tableIndex, int nodeId) {
    // Only ids 0 and 1 are valid; a degree never set on the result comes back as -1.
    switch (nodeId) {
    case 0:
      return intermediateLoadingResult.getSourceOutDegree();
    case 1:
      return intermediateLoadingResult.getDestinationOutDegree();
    default:
      throw new IllegalArgumentException();
    }
  }

  @Override
  public long getInDegree(RefType refType, int tableIndex, int nodeId) {
    switch (nodeId) {
    case 0:
      return intermediateLoadingResult.getSourceInDegree();
    case 1:
      return intermediateLoadingResult.getDestinationInDegree();
    default:
      throw new IllegalArgumentException();
    }
  }

  @Override
  public int getTableIdByRefType(RefType refType, int index) {
    return 0;
  }

  @Override
  public long getIdByRefType(RefType refType, int index) {
    // These ids match the switch in getOutDegree and getInDegree: DST maps to node 1, while SRC
    // and NODE map to node 0.
    switch (refType) {
    case DST:
      return 1;
    case EDGE:
      return 0;
    case NODE:
      return 0;
    case SRC:
      return 0;
    }
    throw new IllegalArgumentException("refType");
  }
}
