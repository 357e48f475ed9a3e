/*
 * Visitor pass that checks, node by node, that each child's value type fits what the node
 * requires, and returns every visited node unchanged as the left branch so the tree keeps its
 * shape. Failures surface as exceptions, thrown by the node helpers or directly here, and these
 * stop the pass. Checks that depend on the graph, such as reference types, degree-call targets and
 * property density, go through the prepare context given at construction.
 */
package oracle.pgx.filter.nodes.modifiers;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.ArithmeticExpression;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.BothAnyBranches;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.GetXLeafNode;
import oracle.pgx.filter.nodes.GetYLeafNode;
import oracle.pgx.filter.nodes.GlobalEdgeLabelAccess;
import oracle.pgx.filter.nodes.GlobalVertexLabelsAccess;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RegexCallNode;
import oracle.pgx.filter.nodes.SpecificArithmeticExpression;
import oracle.pgx.filter.nodes.TypeSpecification;
import oracle.pgx.filter.nodes.TypedCallStatementNode;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.VertexLabelsAccess;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;

/**
 * Goes through the filter and checks for every node that the types of its children (including possibly the node itself
 * if it is a leaf) are compatible with the types expected by the node.
 */
public class FilterTypeChecker implements FilterNodeModifyingVisitor {

  /**
   * Graph-side information used by reference checks, degree-call target checks and property
   * density lookups.
   */
  private final PrepareContext context;

  public FilterTypeChecker(PrepareContext context) {
    this.context = context;
  }

  @Override
  public Either<FilterExpression, BothAnyBranches> visit(final FilterExpression node) {
    // The whole filter must produce a boolean, so the top expression's type is compared against
    // BOOLEAN.
    node.checkCompatibleTypes(ValueType.BOOLEAN, node.getBooleanExpression().getType());
    return Either.left(node);
  }

  @Override
  public Either<BooleanExpression, BothAnyBranches> visit(final BinaryBooleanExpression node) {
    // Both operands of a binary boolean expression must be boolean; the left side is checked
    // first, so a failure there is the one reported.
    node.checkCompatibleTypes(ValueType.BOOLEAN, node.getLeft().getType());
    node.checkCompatibleTypes(ValueType.BOOLEAN, node.getRight().getType());

    return Either.left(node);
  }

  @Override
  public Either<BooleanExpression, BothAnyBranches> visit(final UnaryBooleanExpression node) {
    node.checkCompatibleTypes(ValueType.BOOLEAN, node.getTerm().getType());
    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final ArithmeticExpression expression) {
    expression.checkChildrenAreNumericOnly();
    return Either.left(expression);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final SpecificArithmeticExpression node) {
    LeafNode newLeft = node.getLeft();
    LeafNode newRight = node.getRight();
    // A null type on either side is let through, and only a known non-numeric type fails. For
    // example, a numeric left with a string right throws, while a numeric left with an untyped
    // right passes.
    if ((newLeft.getType() != null && !newLeft.getType().isNumericType())
        || (newRight.getType() != null && !newRight.getType().isNumericType())) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("OPERATION_ONLY_DEFINED_ON_NUMERIC_TYPES", node));
    }
    return Either.left(node);
  }

  @Override
  public Either<RefNode, BothAnyBranches> visit(final RefNode node) {
    node.performTypeCheck(context);
    return Either.left(node);
  }

  @Override
  public Either<TypedCallStatementNode, BothAnyBranches> visit(final TypedCallStatementNode node) {
    node.performTypeCheck();
    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final TypeSpecification node) {
    PropertyAccess newPropertyAccess = node.getPropertyAccess();

    String newPropertyName = newPropertyAccess.getProperty().getName();
    EntityType entityType = newPropertyAccess.getRefNode().getEntityType();

    // The declared type is only compared when the property is globally dense for the reference's
    // entity type; otherwise the node passes without a check.
    if (context.isGloballyDenseProperty(newPropertyName, entityType)) {
      ValueType type = newPropertyAccess.getType();
      if (!TypeSpecification.isCompatibleWith(type, node.getType())) {
        // Thrown with the specified type as the expected type and the property's actual type as
        // the one found.
        throw new FilterTypeCheckingException(node.getType(), type);
      }
    }

    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final OutDegreeCallNode node) {
    // Out-degree and in-degree calls both hand the context to the node, which checks its own
    // filter target.
    node.performFilterTargetCheck(context);
    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final InDegreeCallNode node) {
    node.performFilterTargetCheck(context);
    return Either.left(node);
  }

  @Override
  public Either<BooleanTerm, BothAnyBranches> visit(final RegexCallNode node) {
    // Regex matching applies to strings, so the matched leaf must have type STRING.
    node.checkCompatibleTypes(ValueType.STRING, node.getLeaf().getType());
    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final EdgeLabelAccess node) {
    // Label access on edges needs the reference to be an edge, while the vertex label visitors
    // below require a vertex.
    node.getRefNode().shouldBeOfType(ValueType.EDGE);
    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final GlobalEdgeLabelAccess node) {
    node.getRefNode().shouldBeOfType(ValueType.EDGE);
    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final VertexLabelsAccess node) {
    node.getRefNode().shouldBeOfType(ValueType.VERTEX);
    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final GlobalVertexLabelsAccess node) {
    node.getRefNode().shouldBeOfType(ValueType.VERTEX);
    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final GetXLeafNode node) {
    // Coordinate extraction requires the point operand to be a two-dimensional point.
    node.getPointLeafNode().shouldBeOfType(ValueType.POINT2D);
    return Either.left(node);
  }

  @Override
  public Either<LeafNode, BothAnyBranches> visit(final GetYLeafNode node) {
    node.getPointLeafNode().shouldBeOfType(ValueType.POINT2D);
    return Either.left(node);
  }
}
