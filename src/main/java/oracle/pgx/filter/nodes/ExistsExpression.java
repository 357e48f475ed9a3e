/*
 * Evaluates an EXISTS subquery for the current outer row, giving true when the subquery produces
 * at least one solution. The node is built never null, and its unsure and matching paths all
 * reduce to the plain boolean evaluation, so null cannot appear. acceptModifier hands the node
 * itself to the visitor without descending into the subquery, and getRefType reports no
 * references.
 */
package oracle.pgx.filter.nodes;

import java.util.Collections;
import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.subgraphmatch.subquery.SubqueryCore;

/**
 * EXISTS subquery: true when the subquery yields at least one row for the current outer row. The
 * result is never null.
 */
public class ExistsExpression extends AbstractLeafNode implements BooleanTerm {

  private final SubqueryCore subqueryCore;

  public ExistsExpression(SubqueryCore subqueryCore) {
    // Passes alwaysNull false and neverNull true, which lets callers rely on a definite true or
    // false.
    super(false, true);
    this.subqueryCore = subqueryCore;
  }

  @Override
  public ExistsExpression clone() {
    // The clone shares the same subquery core object instead of copying it.
    return new ExistsExpression(subqueryCore);
  }

  @Override
  public Set<RefType> getRefType() {
    return Collections.emptySet();
  }

  @Override
  public String dumpTree(String indent) {
    return indent + " [Exists sub-query operator]";
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.SUBQUERY_EXPRESSION;
  }

  @Override
  public ValueType getType() {
    return ValueType.BOOLEAN;
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // The subquery is not a child in the filter tree, so the visitor sees only this node.
    return visitor.visit(this);
  }

  /**
   * A solution count of 0 gives false and any positive count gives true.
   */
  @Override
  public boolean evaluateBoolean(EvaluationContext context) {
    // The subquery is produced again for every outer row.
    return subqueryCore.produce(context).getInSolutionSet().getSolutionCount() > 0;
  }

  @Override
  public Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // Boxes the plain result, so this path never returns null.
    return evaluateBoolean(context);
  }

  @Override
  public boolean unsureMatches(EvaluationContext context) {
    return evaluateBoolean(context);
  }
}
