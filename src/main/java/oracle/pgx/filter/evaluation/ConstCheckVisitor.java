/*
 * Walks a filter tree by double dispatch (accept calls back into visit) to decide whether it can
 * be computed without reading any vertex or edge data. One boolean flag is reset to true at the
 * start of each check. Structural nodes (filter, boolean, comparison, arithmetic, regex) forward
 * to their children. Constants leave the flag alone, and every node that reads element data clears
 * it. Binary nodes skip their right operand once the left has cleared the flag. Because the flag
 * lives in the instance, one visitor should not run two checks at the same time.
 */
package oracle.pgx.filter.evaluation;

import oracle.pgx.filter.nodes.BinaryArithmeticExpression;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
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
 * Visitor that checks if an expression only contains constants
 */
public final class ConstCheckVisitor implements FilterNodeVisitor {


  /**
   * Result of the check in progress. Only leaf visits ever write false to it, so once it is
   * cleared it stays cleared until doesOnlyContainsConst resets it.
   */
  private boolean onlyContainsConst;

  /**
   * @return whether the given expression only contains constants
   */
  public boolean doesOnlyContainsConst(FilterNode expression) {
    // The reset is needed because an instance can be reused; without it, a false left over from an
    // earlier expression would carry into this one.
    onlyContainsConst = true;
    // Example: for 1 + 2 < 5 every leaf is a ConstantNode, so the flag stays true; for a
    // comparison on a property, the PropertyAccess visit clears it.
    expression.accept(this);
    return onlyContainsConst;
  }

  @Override
  public void visit(FilterExpression node) {
    node.getExpression().accept(this);
  }

  @Override
  public void visit(BinaryBooleanExpression node) {
    // The left operand is checked first. If it already holds a non-constant, the right side cannot
    // change the answer, so it is not visited.
    node.getLeft().accept(this);

    if (!onlyContainsConst) {
      return;
    }

    node.getRight().accept(this);
  }

  @Override
  public void visit(UnaryBooleanExpression node) {
    node.getTerm().accept(this);
  }

  @Override
  public void visit(CompareExpression node) {
    node.getLeft().accept(this);

    if (!onlyContainsConst) {
      return;
    }

    node.getRight().accept(this);
  }

  @Override
  public void visit(TypedCompareExpression node) {
    // Typed and untyped comparisons reuse the same left-then-right check with a short-circuit, by
    // casting to the general comparison overload.
    visit((CompareExpression) node);
  }

  @Override
  public void visit(UntypedCompareExpression node) {
    visit((CompareExpression) node);
  }

  @Override
  public void visit(RegexCallNode node) {
    // Only the leaf of a regex call is checked; anything else the node holds is not visited.
    node.getLeaf().accept(this);
  }

  @Override
  public void visit(ConstantNode node) {
    // Do nothing, onlyContainsConst keeps its value
  }

  @Override
  public void visit(GlobalConstantNode node) {
    // Do nothing, onlyContainsConst keeps its value
  }

  /**
   * Each visit from here through GlobalKeyAccessNode reads per-element data (id, has-call, degree,
   * property, reference, type, label or key). It clears the flag at once without looking at any
   * children.
   */
  @Override
  public void visit(IdNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(HasCallNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(OutDegreeCallNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(InDegreeCallNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(TypedPropertyNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(GlobalTypedPropertyNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(UntypedPropertyNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(PropertyAccess node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(RefNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(TypeSpecification node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(EntityHasLabel node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(GlobalEntityHasLabel node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(EdgeLabelAccess node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(GlobalEdgeLabelAccess node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(VertexLabelsAccess node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(GlobalVertexLabelsAccess node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(KeyAccessNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(GlobalKeyAccessNode node) {
    onlyContainsConst = false;
  }

  @Override
  public void visit(UnaryArithmeticExpression node) {
    // A unary arithmetic node is constant exactly when its single operand is constant.
    node.getOperand().accept(this);
  }

  @Override
  public void visit(BinaryArithmeticExpression node) {
    node.getLeft().accept(this);

    if (!onlyContainsConst) {
      return;
    }

    node.getRight().accept(this);
  }

  @Override
  public void visit(FilterNode node) {
    // Any node dispatched to this generic overload counts as non-constant, so a node kind without
    // its own visit makes the check return false.
    onlyContainsConst = false;
  }

}
