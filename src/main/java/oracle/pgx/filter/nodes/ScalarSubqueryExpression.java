/*
 * Evaluates a scalar subquery inside a filter expression. Each evaluation runs the subquery core
 * against the outer context, allows at most one resulting row, and evaluates the inner leaf
 * expression over that row. The evaluateUnsure* methods go through unsureEvaluator, which turns an
 * empty subquery result into null. The plain evaluate* methods hand the subquery's context
 * straight to the inner node. Nothing is cached, so every call reruns the subquery, and the inner
 * node also supplies the expression's value type.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;
import java.util.function.Function;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;
import oracle.pgx.runtime.subgraphmatch.subquery.SubqueryCore;

public class ScalarSubqueryExpression extends AbstractLeafNode {

  /**
   * Produces the subquery's solutions for a given outer context and supplies the match context
   * used to read the single result row.
   */
  private final SubqueryCore subqueryCore;

  /**
   * Expression evaluated over the subquery's single result row; its value is this node's value.
   */
  private final LeafNode filterNode;

  public ScalarSubqueryExpression(SubqueryCore subqueryCore, FilterNode filterNode) {
    this.subqueryCore = subqueryCore;
    // The cast requires the given node to be a LeafNode; any other FilterNode fails here with a
    // ClassCastException.
    this.filterNode = (LeafNode) filterNode;
  }

  @Override
  public ScalarSubqueryExpression clone() {
    // The subquery core is shared between original and clone, and only the inner expression is
    // copied.
    return new ScalarSubqueryExpression(subqueryCore, filterNode.clone());
  }

  @Override
  public Set<RefType> getRefType() {
    return null;
  }

  @Override
  public String dumpTree(String indent) {
    // The dump prints only a fixed marker after the indent, without the inner expression.
    return indent + " [Sub-query operator]";
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.SUBQUERY_EXPRESSION;
  }

  @Override
  public ValueType getType() {
    // The scalar's type is whatever the inner expression evaluates to over the result row.
    return filterNode.getType();
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    return visitor.visit(this);
  }

  // returns null when the subquery yields no row; more than one row is an error
  private EvaluationContext getSubqueryResultEvaluationContext(EvaluationContext outerEvaluationContext) {
    // The outer context is passed in, so a correlated subquery sees the current outer row's
    // bindings.
    PartialSolutions solutions = subqueryCore.produce(outerEvaluationContext);
    SolutionSet inSolutionSet = solutions.getInSolutionSet();
    long solutionCount = solutions.getInSolutionSet().getSolutionCount();

    if (solutionCount == 0) {
      return null;
    }
    if (solutionCount > 1) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("MULTIPLE_RESULTS_IN_SCALAR_SUBQUERY"));
    }

    // With exactly one solution in the set, the first block returned by the block map's iterator
    // is taken as the one holding it.
    SolutionBlock inSolutionBlock = inSolutionSet.getSolutionBlocks().values().iterator().next();
    EvaluationContextOverSolutionBlock evaluationContext = new EvaluationContextOverSolutionBlock(subqueryCore.getSubgraphMatchContext(), inSolutionBlock);
    // The new context starts unpositioned; index 0 selects the single row within that block before
    // the inner expression reads from it.
    evaluationContext.setSolution(0L);
    return evaluationContext;
  }

  @Override
  public Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // The unsure variants return null when the subquery yields no row, and otherwise return the
    // inner node's nullable evaluation over the result row.
    return unsureEvaluator(context, filterNode::evaluateNullableBoolean);
  }

  @Override
  public Float evaluateUnsureFloat(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableFloat);
  }

  @Override
  public Double evaluateUnsureDouble(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableDouble);
  }

  @Override
  public Long evaluateUnsureEdge(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableEdge);
  }

  @Override
  public Integer evaluateUnsureInt(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableInt);
  }

  @Override
  public Long evaluateUnsureLong(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableLong);
  }

  @Override
  public Integer evaluateUnsureNode(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableNode);
  }

  @Override
  public String evaluateUnsureString(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableString);
  }

  @Override
  public Set<String> evaluateUnsureStringSet(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableStringSet);
  }

  @Override
  public Long evaluateUnsureDate(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableDate);
  }

  @Override
  public Integer evaluateUnsureLocalDate(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableLocalDate);
  }

  @Override
  public Integer evaluateUnsureTime(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableTime);
  }

  @Override
  public Long evaluateUnsureTimestamp(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableTimestamp);
  }

  @Override
  public OffsetTime evaluateUnsureTimeWithTimezone(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableTimeWithTimezone);
  }

  @Override
  public OffsetDateTime evaluateUnsureTimestampWithTimezone(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullableTimestampWithTimezone);
  }

  @Override
  public Point2D evaluateUnsurePoint2D(EvaluationContext context) {
    return unsureEvaluator(context, filterNode::evaluateNullablePoint2D);
  }

  @Override
  public boolean evaluateBoolean(EvaluationContext context) {
    // The primitive variants have no null to return, so the context from
    // getSubqueryResultEvaluationContext goes to the inner node as it is, also when the subquery
    // found no row.
    return filterNode.evaluateBoolean(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public float evaluateFloat(EvaluationContext context) {
    return filterNode.evaluateFloat(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public double evaluateDouble(EvaluationContext context) {
    return filterNode.evaluateDouble(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public long evaluateEdge(EvaluationContext context) {
    return filterNode.evaluateEdge(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public int evaluateInt(EvaluationContext context) {
    return filterNode.evaluateInt(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public long evaluateLong(EvaluationContext context) {
    return filterNode.evaluateLong(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public int evaluateNode(EvaluationContext context) {
    return filterNode.evaluateNode(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public String evaluateString(EvaluationContext context) {
    return filterNode.evaluateString(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public Set<String> evaluateStringSet(EvaluationContext context) {
    return filterNode.evaluateStringSet(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public long evaluateDate(EvaluationContext context) {
    return filterNode.evaluateDate(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public int evaluateLocalDate(EvaluationContext context) {
    return filterNode.evaluateLocalDate(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public int evaluateTime(EvaluationContext context) {
    return filterNode.evaluateTime(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public long evaluateTimestamp(EvaluationContext context) {
    return filterNode.evaluateTimestamp(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public OffsetTime evaluateTimeWithTimezone(EvaluationContext context) {
    return filterNode.evaluateTimeWithTimezone(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public OffsetDateTime evaluateTimestampWithTimezone(EvaluationContext context) {
    return filterNode.evaluateTimestampWithTimezone(getSubqueryResultEvaluationContext(context));
  }

  @Override
  public Point2D evaluatePoint2D(EvaluationContext context) {
    return filterNode.evaluatePoint2D(getSubqueryResultEvaluationContext(context));
  }

  /**
   * Runs the subquery once, returns null for an empty result, and otherwise applies the given
   * inner-node evaluator to the single-row context; a result with several rows throws before the
   * evaluator is reached.
   */
  private <T> T unsureEvaluator(EvaluationContext context, Function<EvaluationContext, T> evaluator) {
    EvaluationContext subQueryEvaluationContext = getSubqueryResultEvaluationContext(context);
    if (subQueryEvaluationContext == null) {
      return null;
    } else {
      return evaluator.apply(subQueryEvaluationContext);
    }
  }
}
