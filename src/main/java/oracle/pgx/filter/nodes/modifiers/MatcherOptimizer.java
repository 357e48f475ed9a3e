/*
 * Simplifying pass over a filter tree for subgraph matching. It folds AND and OR with constant
 * operands, drops no-op and double-negation wrappers, and replaces label tests with constants when
 * table statistics prove the answer. Each visit returns a left result: the original node, one of
 * its children, or a new constant node, and no visit here produces a right branch. Label folding
 * reads vertex and edge tables, their label properties and their statistics through the
 * subgraph-match prepare context, and is skipped when that context reports globalized accesses.
 */
package oracle.pgx.filter.nodes.modifiers;

import oracle.pgx.common.Either;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.BothAnyBranches;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EntityHasLabel;
import oracle.pgx.filter.nodes.LogicalOperator;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.StatisticsStore;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.querycomp.StatisticsStoreImpl;
import oracle.pgx.runtime.subgraphmatch.filter.SubgraphMatchFilterPrepareContext;

/**
 * Removes redundant or statically deducible parts of the filter expression
 */
public class MatcherOptimizer implements FilterNodeModifyingVisitor {

  private final SubgraphMatchFilterPrepareContext context;

  public MatcherOptimizer(SubgraphMatchFilterPrepareContext context) {
    this.context = context;
  }

  @Override
  public Either<BooleanExpression, BothAnyBranches> visit(final BinaryBooleanExpression node) {

    BooleanExpression left = node.getLeft();
    BooleanExpression right = node.getRight();

    LogicalOperator op = node.getLogicalOperator();
    switch (op) {
      case AND:
        return trySimplifyLogicalAndExpression(node, left, right);
      case OR:
        return trySimplifyLogicalOrExpression(node, left, right);
      default:
        throw new IllegalEnumConstantException(op);
    }
  }

  private Either<BooleanExpression, BothAnyBranches> trySimplifyLogicalAndExpression(final BinaryBooleanExpression node,
      final BooleanExpression left, final BooleanExpression right) {

    // A false operand decides AND; the replacement is a constant false wrapped in a unary
    // expression with no operator, flagged as never null.
    if (left.isFalseConstant() || right.isFalseConstant()) { // if left OR right is always false then false
      return Either.left(new UnaryBooleanExpression(new ConstantNode(false), LogicalOperator.NONE, false, true));
    }

    if (left.isTrueConstant()) {
      if (right.isTrueConstant()) { // if left and right is always true then true
        return Either.left(new UnaryBooleanExpression(new ConstantNode(true), LogicalOperator.NONE, false, true));
      }
      // Only the left side is true, so the AND reduces to the right operand; for example, true AND
      // x becomes x.
      return Either.left(right); // and equals right
    }

    if (right.isTrueConstant()) {
      if (left.isTrueConstant()) {
        return Either.left(new UnaryBooleanExpression(new ConstantNode(true), LogicalOperator.NONE, false, true));
      }
      return Either.left(left); // and equals left
    }

    // Neither side is a constant, so the expression cannot be reduced.
    return Either.left(node); // node is not modified
  }

  private Either<BooleanExpression, BothAnyBranches> trySimplifyLogicalOrExpression(final BinaryBooleanExpression node,
      final BooleanExpression left, final BooleanExpression right) {

    // This mirrors the AND case: a true operand decides OR, and a false operand is dropped, so
    // false OR x becomes x.
    if (left.isTrueConstant() || right.isTrueConstant()) { // if left OR right is always true then true
      return Either.left(new UnaryBooleanExpression(new ConstantNode(true), LogicalOperator.NONE, false, true));
    }

    if (left.isFalseConstant()) {
      if (right.isFalseConstant()) {
        return Either.left(new UnaryBooleanExpression(new ConstantNode(false), LogicalOperator.NONE, false, true));
      }
      return Either.left(right);
    }

    if (right.isFalseConstant()) {
      if (left.isFalseConstant()) {
        return Either.left(new UnaryBooleanExpression(new ConstantNode(false), LogicalOperator.NONE, false, true));
      }

      return Either.left(left);
    }
    return Either.left(node);
  }

  @Override
  public Either<BooleanExpression, BothAnyBranches> visit(final UnaryBooleanExpression node) {

    BooleanTerm term = node.getTerm();

    // A unary expression with no operator around another boolean expression adds nothing, so the
    // inner expression replaces it.
    if (node.getLogicalOperator() == LogicalOperator.NONE && term instanceof BooleanExpression) {
      return Either.left((BooleanExpression) node.getTerm());
    }

    // Double negation is only removed when the outer node is never null; any other NOT chain is
    // kept.
    if (node.isNeverNull() && node.getLogicalOperator() == LogicalOperator.NOT
        && term instanceof UnaryBooleanExpression) {
      // simplify double logical NOT: if node is NOT (NOT x) return x

      UnaryBooleanExpression innerBooleanExpression = (UnaryBooleanExpression) term;
      if (innerBooleanExpression.getLogicalOperator() != LogicalOperator.NOT) {
        return Either.left(node);
      }

      BooleanTerm innerTerm = innerBooleanExpression.getTerm();
      if (innerTerm instanceof BooleanExpression) {
        return Either.left((BooleanExpression) innerTerm);
      }

      // The inner term is not itself a boolean expression, so it is wrapped in a no-operator unary
      // expression that inherits the term's own null flags.
      return Either.left(new UnaryBooleanExpression(innerTerm, LogicalOperator.NONE,
          innerTerm.isAlwaysNull(), innerTerm.isNeverNull()));
    }

    return Either.left(node);
  }

  @Override
  public Either<BooleanTerm, BothAnyBranches> visit(final EntityHasLabel node) {
    RefNode refNode = node.getRefNode();
    RefType refType = refNode.getSingletonRefType();

    // With globalized accesses the per-table lookups below are not used, so the label test is left
    // as it is.
    if (context.getGlobalizedAccesses()) {
      return Either.left(node);
    }

    int tableSlot = refNode.getIndex();

    // The reference's slot index is mapped to a concrete table index for its entity type, and that
    // index selects the table and label property below.
    int tableIndex = context.getTableIndexAtSlot(refType.toEntityType(), tableSlot);

    String label = node.getLabel();

    StatisticsStore statisticsStore = new StatisticsStoreImpl(context.getSubMatchCtx());

    boolean associatedLabelsMissing;
    boolean labelNotPresent;
    boolean labelAlwaysPresent; // 100% selectivity, filter will evaluate to true on all elements

    switch (refType) {

      case NODE:
      case SRC:
      case DST:
        GmVertexTable vertexTable = context.getVertexTable(tableIndex);
        GmSetProperty<String> vertexLabels = context.getVertexLabels(tableIndex);

        associatedLabelsMissing = vertexLabels == null;
        labelNotPresent = statisticsStore.getVertexLabelCount(vertexTable, label) == 0;
        // The lower bound of the label count equals the table size only when every row is known to
        // carry the label; for example, a 10-vertex table with a lower bound of 10 folds to true.
        labelAlwaysPresent = statisticsStore.getVertexLabelCountLowerBound(vertexTable, label)
            == vertexTable.numVertices();
        break;

      case EDGE:
        GmEdgeTable edgeTable = context.getEdgeTable(tableIndex);
        GmStringProperty edgeLabels = context.getEdgeLabel(tableIndex);
        associatedLabelsMissing = edgeLabels == null;
        labelNotPresent = statisticsStore.getEdgeLabelCount(edgeTable, label) == 0;
        labelAlwaysPresent = statisticsStore.getEdgeLabelCountLowerBound(edgeTable, label) == edgeTable.numEdges();
        break;

      default:
        throw new UnsupportedOperationException(ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE", refType));
    }

    // A null label or a table without a label property leaves the node untouched, and this takes
    // precedence over both statistics results.
    if (label == null || associatedLabelsMissing) {
      return Either.left(node);
    }

    // A zero count means no row has the label, so the test folds to constant false before the
    // always-present case is considered.
    if (labelNotPresent) {
      return Either.left(new ConstantNode(false));
    }

    if (labelAlwaysPresent) {
      return Either.left(new ConstantNode(true));
    }

    return Either.left(node);
  }
}
