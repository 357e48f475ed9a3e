/*
 * Defines a visitor over filter expression nodes that returns nothing, so implementors act through
 * their own state instead of returning replacement nodes. Every visit overload forwards to
 * defaultHandler, which throws UnsupportedOperationException. An implementor must therefore
 * override each node kind it may meet, and any kind left out fails at its first visit instead of
 * being skipped. It covers fewer node kinds than FilterNodeModifyingVisitor, and its IdNode and
 * property overloads take no RefNode.
 */
package oracle.pgx.filter.evaluation;

import oracle.pgx.filter.nodes.ArithmeticExpression;
import oracle.pgx.filter.nodes.BinaryArithmeticExpression;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.CompareExpression;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.EntityHasLabel;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.GlobalConstantNode;
import oracle.pgx.filter.nodes.GlobalEdgeLabelAccess;
import oracle.pgx.filter.nodes.GlobalEntityHasLabel;
import oracle.pgx.filter.nodes.GlobalKeyAccessNode;
import oracle.pgx.filter.nodes.GlobalTypedPropertyNode;
import oracle.pgx.filter.nodes.GlobalVertexLabelsAccess;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.IdNode;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.KeyAccessNode;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RegexCallNode;
import oracle.pgx.filter.nodes.TypeSpecification;
import oracle.pgx.filter.nodes.TypedCompareExpression;
import oracle.pgx.filter.nodes.TypedPropertyNode;
import oracle.pgx.filter.nodes.UnaryArithmeticExpression;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;
import oracle.pgx.filter.nodes.UntypedPropertyNode;
import oracle.pgx.filter.nodes.VertexLabelsAccess;

/**
 * Visitor of expressions ({@link FilterNode}). Implemented via Visitor pattern.
 *
 * Visit methods which are not over-ridden explicitly will by default call
 * {@link FilterNodeVisitor#defaultHandler(FilterNode)}.
 *
 */
public interface FilterNodeVisitor {

  /**
   * Throwing here is the opposite of FilterNodeModifyingVisitor, whose fallback returns the node.
   * Overriding this method with an empty body turns the visitor into one that silently ignores
   * node kinds it does not handle.
   */
  default void defaultHandler(FilterNode expr) {
    throw new UnsupportedOperationException();
  }

  default void visit(FilterExpression node) {
    defaultHandler(node);
  }

  default void visit(BooleanExpression node) {
    defaultHandler(node);
  }

  default void visit(BinaryBooleanExpression node) {
    defaultHandler(node);
  }

  default void visit(UnaryBooleanExpression node) {
    defaultHandler(node);
  }

  default void visit(CompareExpression node) {
    defaultHandler(node);
  }

  default void visit(TypedCompareExpression node) {
    defaultHandler(node);
  }

  default void visit(UntypedCompareExpression node) {
    defaultHandler(node);
  }

  default void visit(ConstantNode node) {
    defaultHandler(node);
  }

  default void visit(GlobalConstantNode node) {
    defaultHandler(node);
  }

  /**
   * Unlike the IdNode overload of the modifying visitor, this one has no RefNode parameter, so an
   * implementation gets no reference along with the identifier.
   */
  default void visit(IdNode node) {
    defaultHandler(node);
  }

  default void visit(HasCallNode node) {
    defaultHandler(node);
  }

  default void visit(OutDegreeCallNode node) {
    defaultHandler(node);
  }

  default void visit(InDegreeCallNode node) {
    defaultHandler(node);
  }

  default void visit(GlobalTypedPropertyNode node) {
    defaultHandler(node);
  }

  /**
   * The property overloads likewise receive only the node itself.
   */
  default void visit(TypedPropertyNode node) {
    defaultHandler(node);
  }

  default void visit(UntypedPropertyNode node) {
    defaultHandler(node);
  }

  default void visit(PropertyAccess node) {
    defaultHandler(node);
  }

  default void visit(RefNode node) {
    defaultHandler(node);
  }

  default void visit(TypeSpecification node) {
    defaultHandler(node);
  }

  default void visit(EntityHasLabel node) {
    defaultHandler(node);
  }

  default void visit(GlobalEntityHasLabel node) {
    defaultHandler(node);
  }

  default void visit(EdgeLabelAccess node) {
    defaultHandler(node);
  }

  default void visit(GlobalEdgeLabelAccess node) {
    defaultHandler(node);
  }

  default void visit(VertexLabelsAccess node) {
    defaultHandler(node);
  }

  default void visit(GlobalVertexLabelsAccess node) {
    defaultHandler(node);
  }

  default void visit(KeyAccessNode node) {
    defaultHandler(node);
  }

  default void visit(GlobalKeyAccessNode node) {
    defaultHandler(node);
  }

  default void visit(RegexCallNode node) {
    defaultHandler(node);
  }

  default void visit(ArithmeticExpression node) {
    defaultHandler(node);
  }

  default void visit(UnaryArithmeticExpression node) {
    defaultHandler(node);
  }

  default void visit(BinaryArithmeticExpression node) {
    defaultHandler(node);
  }

  /**
   * Reached when the argument's declared type is FilterNode. The default throws just as the
   * specific overloads do, so a caller holding only a FilterNode reference fails unless this
   * method or defaultHandler is overridden.
   */
  default void visit(FilterNode node) {
    defaultHandler(node);
  }

}
