package oracle.pgx.filter.nodes;

import java.util.stream.Stream;

import oracle.pgx.common.Either;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;

/**
 * A simple boolean expression, containing a single boolean term and optionally a logical operator.
 *
 */
public final class UnaryBooleanExpression extends BooleanExpression {
  private final LogicalOperator operator;
  private final BooleanTerm term;

  /**
   * Constructs a new UnaryBooleanExpression with the given term, no additional qualification and no
   * nullability info.
   *
   * @param term The single BooleanTerm of this expression
   */
  public UnaryBooleanExpression(final BooleanTerm term) {
    this(term, false, false);
  }

  /**
   * Constructs a new UnaryBooleanExpression with the given term, the specified nullability info and
   * no additional qualification.
   *
   * @param term The single BooleanTerm of this expression
   * @param alwaysNull Whether the expression is always null
   * @param neverNull Whether the expression is never null
   */
  public UnaryBooleanExpression(final BooleanTerm term, boolean alwaysNull, boolean neverNull) {
    this(term, LogicalOperator.NONE, alwaysNull, neverNull);
  }

  /**
   * Constructs a new UnaryBooleanExpression with the given term and the specified operator and no
   * nullability info.
   *
   * @param term The single BooleanTerm of this expression
   * @param operator The operator
   */
  public UnaryBooleanExpression(final BooleanTerm term, final LogicalOperator operator) {
    this(term, operator, false, false);
  }

  /**
   * Constructs a new UnaryBooleanExpression with the given term, the specified nullability info and
   * the specified operator.
   *
   * @param term The single BooleanTerm of this expression
   * @param operator The operator
   * @param alwaysNull Whether the expression is always null
   * @param neverNull Whether the expression is never null
   */
  public UnaryBooleanExpression(final BooleanTerm term, final LogicalOperator operator,
      boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.term = term;
    this.operator = operator;
    this.term.setParent(UnaryBooleanExpression.this);
  }

  /**
   * Get the logical operator if there is any.
   *
   * @return The logical operator
   */
  public LogicalOperator getLogicalOperator() {
    return operator;
  }

  /**
   * Get the {@link BooleanTerm}.
   *
   * @return The boolean term expression
   */
  public BooleanTerm getBooleanTerm() {
    return term;
  }

  /**
   * Returns the same term as getBooleanTerm.
   */
  public BooleanTerm getTerm() {
    return term;
  }

  @Override
  public boolean isBinaryExpr() {
    return false;
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    Boolean termValue = term.evaluateNullableBoolean(context);
    // Null in gives null out, also under NOT, because NOT of unknown stays unknown.
    if (termValue == null) {
      return null;
    }
    if (operator == LogicalOperator.NOT) {
      return !termValue;
    }
    return termValue;
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    // The non-null path assumes the term has a value; nothing here handles null.
    boolean termValue = term.evaluateBoolean(context);
    if (operator == LogicalOperator.NOT) {
      return !termValue;
    }
    return termValue;
  }

  @Override
  public final boolean unsureMatches(EvaluationContext context) {
    if (operator == LogicalOperator.NOT) {
      // We need to be careful with not(term) when term returns unsure as not(unsure) == unsure
      // However, for regular filter evaluation, unsure means false. Thus, we need a special case here:
      // If the term evaluates to 'false', we result in 'true', otherwise, this expression results in
      // 'false' (no matter whether, the term inside evaluates to 'unsure' or 'true').
      return Boolean.FALSE.equals(term.evaluateNullableBoolean(context));
    } else {
      // avoid the unnecessary overhead of going through evaluateNullableBoolean
      return term.matches(context);
    }
  }

  @Override
  public UnaryBooleanExpression clone() {
    // Deep-copies the term but drops nullability flags and tags, so the clone is back to unknown
    // nullability.
    return new UnaryBooleanExpression(term.clone(), operator);
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(
      final FilterNodeModifyingVisitor visitor) {
    // Visit the boolean term; the result is either a modified term or a pair of branches
    final Either<? extends FilterNode, BothAnyBranches> ret = term.acceptModifier(visitor);

    // Check if we got a BooleanTerm node or a BothAnyBranch node
    final BooleanTerm newTerm = ret.map(BooleanTerm.class::cast, branches -> {

      // The term was split into two branches, combine them according to the trigger ref type

      final RefType leafRefType = branches.getTriggerLeafRefType();
      final FilterNode child1 = branches.getChild1();
      final FilterNode child2 = branches.getChild2();
      final LogicalOperator wrappingOperator;

      // Determine which logical operator should be used
      if (leafRefType == RefType.BOTH) {
        wrappingOperator = LogicalOperator.AND;
      } else if (leafRefType == RefType.ANY) {
        wrappingOperator = LogicalOperator.OR;
      } else {
        // Any other ref type cannot come from a split and is rejected.
        throw new IllegalEnumConstantException(leafRefType);
      }

      // Transform the BooleanTerm into a BooleanExpression as only boolean expressions can be combined
      final BooleanExpression left = BooleanExpression.promoteToBooleanExpression((BooleanTerm) child1);
      final BooleanExpression right = BooleanExpression.promoteToBooleanExpression((BooleanTerm) child2);

      // Create a new temporary node of the required logical operator and modify the new node
      final BinaryBooleanExpression newNode = new BinaryBooleanExpression(left, wrappingOperator, right);
      // The joined node is modified again so the visitor also sees the combined expression.
      final Either<? extends FilterNode, BothAnyBranches> newRet = newNode.acceptModifier(visitor);

      // Return the BooleanTerm at this point
      return (BooleanTerm) newRet.map(BooleanTerm.class::cast, r -> {
        // The combined node is not expected to split again
        throw new FilterPreparationException("The expression gave 2 branches: " + newNode.dumpTree(""));
      });
    });

    return visitor
        .visit(
            copyTagsInto(new UnaryBooleanExpression(newTerm, operator, newTerm.isAlwaysNull(), newTerm.isNeverNull())));
  }

  @Override
  public String toString() {
    if (operator == LogicalOperator.NOT) {
      return "!(" + term + ")";
    } else {
      return term.toString();
    }
  }

  @Override
  public String dumpTree(final String indent) {
    String result = indent + "BooleanExpr[\n";
    // NONE prints no operator line, so a plain term dumps as just its subtree in brackets.
    if (operator != LogicalOperator.NONE) {
      result += indent + operator + "\n";
    }
    result += term.dumpTree(indent + "\t");
    return result + "\n" + indent + "]";
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public Stream<FilterNode> getChildren() {
    return Stream.of(term);
  }
}
