package oracle.pgx.filter.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.subgraphmatch.ExpressionEvalUtil;
import oracle.pgx.runtime.subgraphmatch.OperatorHelpers;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;

/**
 * Evaluates an expression over every vertex or every edge of a path solution and returns the
 * values as a list, ordered from the path's source to its destination. The expression reads the
 * current path element through the candidate slot -1.
 */
public class PathEvaluationNode extends AbstractLeafNode {

  private final FilterNode filterNode;
  private final int pathSlot;
  private final boolean isEdgeAccess;
  private final boolean isSourceVertexAccess;

  /**
   * @param filterNode the prepared expression evaluated per path element
   * @param pathSlot the slot of the path in the solution
   * @param isEdgeAccess true to evaluate over the path's edges, false for its vertices
   * @param isSourceVertexAccess for vertices: true if the aggregated vertex is the source of each
   *          step, false if it is the destination
   */
  public PathEvaluationNode(FilterNode filterNode, int pathSlot, boolean isEdgeAccess, boolean isSourceVertexAccess) {
    super(false, true);
    this.filterNode = filterNode;
    this.pathSlot = pathSlot;
    this.isEdgeAccess = isEdgeAccess;
    this.isSourceVertexAccess = isSourceVertexAccess;
  }

  public List<Object> evaluatePath(EvaluationContext context) {
    // Only contexts over a solution block are supported; any other context fails with a
    // ClassCastException here.
    EvaluationContextOverSolutionBlock outer = (EvaluationContextOverSolutionBlock) context;
    // A fresh context on the same row, so the outer candidate ids stay untouched.
    EvaluationContextOverSolutionBlock elementContext = EvaluationContextOverSolutionBlock.get(outer)
        .setSolution(outer.getIdByRefType(RefType.ROW, Integer.MIN_VALUE));
    // Values are gathered in storage order and reversed at the end. The result therefore always
    // runs from source to destination.
    boolean reversed = outer.isPathStoredInReversedOrder();
    int length = (int) outer.getPathLength(pathSlot);
    // The capacity is the element count. Skipped elements leave the list shorter, for example one
    // shorter for edges when the start has no edge.
    List<Object> values = new ArrayList<>(length);
    for (int i = 0; i < length; i++) {
      boolean first = i == 0;
      boolean last = i == length - 1;
      if (isEdgeAccess) {
        long edgeId = outer.getPathEdge(pathSlot, i);
        // the path start is stored without an incoming edge
        if (edgeId == -1) {
          continue;
        }
        elementContext.setEdgeId(edgeId).setEdgeTableId(outer.getPathEdgeTable(pathSlot, i));
      } else {
        // Whether a vertex is skipped depends on its position, on the side being aggregated and on
        // the storage order.
        if (OperatorHelpers.shouldSkipVertexAlongThePath(first, last, isSourceVertexAccess, reversed)) {
          continue;
        }
        // The one element context is overwritten before each evaluation. A skipped element
        // therefore never leaves stale ids behind for an evaluated one.
        elementContext.setNodeId(outer.getPathVertex(pathSlot, i)).setVertexTableId(outer.getPathVertexTable(pathSlot, i));
      }
      // One value is added per evaluated element, so positions match the path order only after the
      // reversal below.
      values.add(ExpressionEvalUtil.evaluateExpression(filterNode, elementContext, false));
    }
    if (reversed) {
      Collections.reverse(values);
    }
    return values;
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.PATH_ACCESS;
  }

  @Override
  public ValueType getType() {
    return ValueType.LIST;
  }

  @Override
  public Set<RefType> getRefType() {
    return Collections.emptySet();
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // Only this node is visited; the inner per-element expression is not passed to the visitor.
    return visitor.visit(this);
  }

  @Override
  public PathEvaluationNode clone() {
    // The inner expression is cloned as well, so the copy shares no tree with this node.
    return new PathEvaluationNode(filterNode.clone(), pathSlot, isEdgeAccess, isSourceVertexAccess);
  }

  @Override
  public String dumpTree(String indent) {
    return indent + "PathEvaluation[" + pathSlot + (isEdgeAccess ? ", edges" : ", vertices") + "\n"
        + filterNode.dumpTree(indent + "\t") + "\n" + indent + "]";
  }

  @Override
  public String toString() {
    return "path" + pathSlot + "(" + filterNode + ")";
  }
}
