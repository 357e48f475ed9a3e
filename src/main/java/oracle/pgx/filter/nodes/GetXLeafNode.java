/*
 * Returns the x coordinate of a 2D point operand as a double. The point operand is the node's only
 * child and also its unary operand; the constructor makes this node its parent. acceptModifier
 * rewrites the operand and then rebuilds the node, copying the operand's null proofs because the
 * coordinate is missing exactly when the point is. The nullable path returns null for a null
 * point, while the plain path reads the coordinate directly.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * Reads the x coordinate of a 2D point.
 */
public class GetXLeafNode extends MethodCallNode implements UnaryOperatorFilterNode {

  private final LeafNode pointLeafNode;

  public GetXLeafNode(LeafNode pointLeafNode) {
    this(pointLeafNode, false, false);
  }

  public GetXLeafNode(LeafNode pointLeafNode, boolean alwaysNull, boolean neverNull) {
    // The null proofs go to the method-call base; the one-argument constructor passes false for
    // both.
    super(alwaysNull, neverNull);
    this.pointLeafNode = pointLeafNode;
    this.pointLeafNode.setParent(this);
  }

  public LeafNode getPointLeafNode() {
    return pointLeafNode;
  }

  @Override
  public LeafNode getOperand() {
    return pointLeafNode;
  }

  @Override
  public ValueType getType() {
    return ValueType.DOUBLE;
  }

  @Override
  public Set<RefType> getRefType() {
    return pointLeafNode.getRefType();
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // tryModify rewrites the point operand; if it splits into BOTH/ANY branches, each branch is
    // wrapped by the one-argument constructor, without null proofs.
    return tryModify(visitor, pointLeafNode, branchLeaf -> (GetXLeafNode) copyTagsInto(new GetXLeafNode((LeafNode) branchLeaf)))
        .flatMapLeft(l -> {
          LeafNode newPoint = (LeafNode) l;
          // Only a node whose kind counts as LEAF may stand as the operand here.
          assertSameNodeType(newPoint, FilterNodeType.LEAF);
          // The coordinate is null exactly when the point is.
          return visitor.visit(copyTagsInto(
              new GetXLeafNode(newPoint, newPoint.isAlwaysNull(), newPoint.isNeverNull())));
        });
  }

  @Override
  public GetXLeafNode clone() {
    // The clone copies the operand but starts with both null proofs false.
    return new GetXLeafNode(pointLeafNode.clone());
  }

  @Override
  public Double evaluateUnsureDouble(EvaluationContext context) {
    Point2D point = pointLeafNode.evaluateNullablePoint2D(context);
    // For example, a null point gives null, and a point at (3.5, -1.0) gives 3.5.
    return point == null ? null : point.getX();
  }

  @Override
  public double evaluateDouble(EvaluationContext context) {
    // This path reads x from the point directly, so it expects the operand to yield a point.
    return pointLeafNode.evaluatePoint2D(context).getX();
  }

  @Override
  public String dumpTree(String indent) {
    return indent + "GetX[\n" + pointLeafNode.dumpTree(indent + "\t") + "\n" + indent + "]";
  }

  @Override
  public String toString() {
    return "ST_X(" + pointLeafNode + ")";
  }
}
