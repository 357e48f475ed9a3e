/*
 * Defines a visitor over filter expression nodes in which every visit returns an Either: either a
 * FilterNode on the left, to stand in for the visited node, or a BothAnyBranches value on the
 * right. Each default visit forwards to defaultHandler, which puts the visited node on the left.
 * An implementor that overrides nothing therefore gets every node back as it was. Overriding
 * defaultHandler changes the fallback for all overloads that are not overridden at once. Overloads
 * for IdNode and the property node kinds also receive a RefNode, which the defaults ignore. Java
 * picks an overload from the argument's static type, so a call whose argument is declared as
 * FilterNode reaches the FilterNode overload, not the subtype's.
 */
package oracle.pgx.filter.evaluation;

import oracle.pgx.common.Either;
import oracle.pgx.filter.nodes.ArithmeticExpression;
import oracle.pgx.filter.nodes.BinaryArithmeticExpression;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.BothAnyBranches;
import oracle.pgx.filter.nodes.CastCallNode;
import oracle.pgx.filter.nodes.CompareExpression;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.EntityHasLabel;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.GetXLeafNode;
import oracle.pgx.filter.nodes.GetYLeafNode;
import oracle.pgx.filter.nodes.GlobalConstantNode;
import oracle.pgx.filter.nodes.GlobalEdgeLabelAccess;
import oracle.pgx.filter.nodes.GlobalEntityHasLabel;
import oracle.pgx.filter.nodes.GlobalKeyAccessNode;
import oracle.pgx.filter.nodes.GlobalTypedPropertyNode;
import oracle.pgx.filter.nodes.GlobalVertexLabelsAccess;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.IdNode;
import oracle.pgx.filter.nodes.InCallNode;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.IsNullCallNode;
import oracle.pgx.filter.nodes.KeyAccessNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.MethodCallNode;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RegexCallNode;
import oracle.pgx.filter.nodes.SparsePropertyNode;
import oracle.pgx.filter.nodes.SpecificArithmeticExpression;
import oracle.pgx.filter.nodes.TypeSpecification;
import oracle.pgx.filter.nodes.TypedCallStatementNode;
import oracle.pgx.filter.nodes.TypedCompareExpression;
import oracle.pgx.filter.nodes.TypedPropertyNode;
import oracle.pgx.filter.nodes.UnaryArithmeticExpression;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UnboundProperty;
import oracle.pgx.filter.nodes.UnspecificBinaryArithmeticExpression;
import oracle.pgx.filter.nodes.UnspecificUnaryArithmeticExpression;
import oracle.pgx.filter.nodes.UntypedCallStatementNode;
import oracle.pgx.filter.nodes.UntypedCompareExpression;
import oracle.pgx.filter.nodes.UntypedPropertyNode;
import oracle.pgx.filter.nodes.VertexLabelsAccess;

/**
 * Visitor of expressions ({@link FilterNode}). Implemented via Visitor pattern.
 *
 * Visit methods which are not over-ridden explicitly will by default call
 * {@link FilterNodeModifyingVisitor#defaultHandler(FilterNode)}.
 *
 */
public interface FilterNodeModifyingVisitor {

  /**
   * Shared fallback for every visit overload: it places the visited node on the left side, so the
   * default outcome keeps the node and never produces a BothAnyBranches value. An override here
   * applies to all node kinds whose visit method is not overridden.
   */
  default Either<? extends FilterNode,BothAnyBranches> defaultHandler(FilterNode expr) {
    return Either.left(expr);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(FilterExpression node) {
    return defaultHandler(node);
  }

  /**
   * LeafNode and BooleanTerm have overloads here but not in FilterNodeVisitor, so a modifying pass
   * can treat these kinds on their own while a plain visitor handles them only through whatever
   * overload their static type selects.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(LeafNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(BooleanTerm node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(BooleanExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(BinaryBooleanExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(UnaryBooleanExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(CompareExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(TypedCompareExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(UntypedCompareExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(ConstantNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(GlobalConstantNode node) {
    return defaultHandler(node);
  }

  /**
   * Takes a RefNode along with the identifier; the default discards it and returns only the node.
   * An override that needs the reference must take over this overload itself, because
   * defaultHandler never sees the RefNode.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(IdNode node, RefNode ref) {
    return defaultHandler(node);
  }

  /**
   * Method call, cast, GetX and GetY nodes have overloads only in this interface; with the
   * defaults each one stays unchanged on the left.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(MethodCallNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(CastCallNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(GetXLeafNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(GetYLeafNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(HasCallNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(OutDegreeCallNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(InDegreeCallNode node) {
    return defaultHandler(node);
  }

  /**
   * InCallNode and IsNullCallNode can be targeted only by this modifying visitor;
   * FilterNodeVisitor has no overloads for them.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(InCallNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(IsNullCallNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(KeyAccessNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(GlobalKeyAccessNode node) {
    return defaultHandler(node);
  }

  /**
   * Like the IdNode overload, this property overload and the four that follow take a RefNode that
   * the default drops. Overriding defaultHandler cannot reach that reference, so any rewrite that
   * depends on it must override the specific overload.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(
      GlobalTypedPropertyNode node, RefNode ref) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(TypedPropertyNode node, RefNode ref) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(UntypedPropertyNode node, RefNode ref) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(UnboundProperty node, RefNode ref) {
    return defaultHandler(node);
  }

  /**
   * A sparse property node arrives with its RefNode as well, and by default it is left in place.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(SparsePropertyNode node, RefNode ref) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(PropertyAccess node) {
    return defaultHandler(node);
  }

  /**
   * A RefNode can also be visited on its own, apart from the reference passed to the property and
   * IdNode overloads.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(RefNode node) {
    return defaultHandler(node);
  }

  /**
   * Untyped and typed call statements each have their own overload, so a pass can rewrite one form
   * without touching the other.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(UntypedCallStatementNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(TypedCallStatementNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(TypeSpecification node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(EntityHasLabel node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(GlobalEntityHasLabel node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(GlobalEdgeLabelAccess node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(EdgeLabelAccess node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(VertexLabelsAccess node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(GlobalVertexLabelsAccess node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(RegexCallNode node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(ArithmeticExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(UnaryArithmeticExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(BinaryArithmeticExpression node) {
    return defaultHandler(node);
  }

  /**
   * The unspecific and specific arithmetic subtypes each have their own overload next to the
   * general unary and binary ones; with the defaults all of them leave the node as it is.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(UnspecificBinaryArithmeticExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(UnspecificUnaryArithmeticExpression node) {
    return defaultHandler(node);
  }

  default Either<? extends FilterNode,BothAnyBranches> visit(SpecificArithmeticExpression node) {
    return defaultHandler(node);
  }

  /**
   * Runs whenever the argument's declared type is FilterNode, even if the runtime object is a more
   * specific kind, because the overload is fixed at compile time; by default it keeps the node
   * like every other overload.
   */
  default Either<? extends FilterNode,BothAnyBranches> visit(FilterNode node) {
    return defaultHandler(node);
  }

}
