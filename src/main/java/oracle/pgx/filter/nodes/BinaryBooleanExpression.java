/*
 * Models a filter node that joins two boolean sub-expressions with AND or OR and evaluates them in
 * three ways: strict boolean, nullable three-valued logic, and row matching. The constructor makes
 * this node the parent of both children, and each evaluation method switches on the operator and
 * recurses into the children. Modifying visitors rebuild the node bottom-up in acceptModifier. It
 * visits each child and folds the children's null flags into the new node. It also turns a child
 * that splits into BOTH/ANY branches back into a single AND/OR expression before the visitor sees
 * the rebuilt node.
 */
package oracle.pgx.filter.nodes;

import java.util.stream.Stream;

import oracle.pgx.common.Either;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;

/**
 * An expression of the form &lt;boolean term&gt; &lt;logical operator&gt; &lt;boolean expression (optional)&gt;.
 */
public final class BinaryBooleanExpression extends BooleanExpression {

  private final BooleanExpression left;
  private final BooleanExpression right;
  private final LogicalOperator operator;

  /**
   * Delegates with both null flags false, so nothing about nullness is assumed.
   */
  public BinaryBooleanExpression(final BooleanExpression left, final LogicalOperator operator, final BooleanExpression right) {
    this(left, operator, right, false, false);
  }

  /**
   * Both children get setParent called on them, so neither may be null here or construction
   * throws.
   */
  public BinaryBooleanExpression(final BooleanExpression left, final LogicalOperator operator, final BooleanExpression right, boolean alwaysNull,
      boolean neverNull) {
    super(alwaysNull, neverNull);
    this.left = left;
    this.operator = operator;
    this.right = right;
    this.left.setParent(this);
    this.right.setParent(this);
  }

  /**
   * Returns the one and only logical operator of this boolean expression.
   */
  public LogicalOperator getLogicalOperator() {
    return operator;
  }

  /**
   * Returns the booleanTerm on the left of this boolean expression.
   */
  public BooleanExpression getLeftBooleanExpression() {
    return left;
  }

  /**
   * Returns the boolean expression (optional) on the right of this binary boolean expression.
   */
  public BooleanExpression getRightBooleanExpression() {
    return right;
  }

  public BooleanExpression getLeft() {
    return left;
  }

  public BooleanExpression getRight() {
    return right;
  }

  @Override
  public boolean isBinaryExpr() {
    return true;
  }

  @Override
  public BinaryBooleanExpression clone() {
    // Children are cloned deeply, but the three-argument constructor is used, so the copy's
    // alwaysNull and neverNull flags start as false whatever this node's flags are.
    return new BinaryBooleanExpression(left.clone(), operator, right.clone());
  }

  @Override
  public String toString() {
    // Only AND prints as &&; every other operator prints as ||, and operands appear through their
    // own toString with no parentheses added.
    if (operator == LogicalOperator.AND) {
      return left + " && " + right;
    }

    return left + " || " + right;
  }


  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    // Both sides are evaluated before any check, so nothing short-circuits here; a null result
    // stands for unknown.
    Boolean leftValue = left.evaluateNullableBoolean(context);
    Boolean rightValue = right.evaluateNullableBoolean(context);
    final boolean leftIsNull = leftValue == null;
    final boolean rightIsNull = rightValue == null;

    // Three-valued logic: when one side is unknown, the known side decides the result only if it
    // dominates the operator.
    if (leftIsNull || rightIsNull) {
      if (leftIsNull && rightIsNull) {
        return null;
      } else {
        // Picks the one known value; e.g. left null and right false under AND returns false, while
        // left null and right true under AND returns null.
        boolean nonNullValue = leftIsNull ? rightValue : leftValue;

        switch (operator) {
          case AND:
            if (!nonNullValue) {
              return false;
            }
            return null;

          case OR:
            // true OR unknown is true; false OR unknown stays unknown.
            if (nonNullValue) {
              return true;
            }
            return null;

          default:
            throw new IllegalEnumConstantException(operator);
        }
      }
    } else {
      switch (operator) {
        case AND:
          // Both values are known here, so unboxing cannot meet null.
          return leftValue && rightValue;

        case OR:
          return leftValue || rightValue;

        default:
          throw new IllegalEnumConstantException(operator);
      }
    }
  }



  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    // && and || short-circuit, so the right child is evaluated only when the left does not already
    // decide the result (false for AND, true for OR).
    switch (operator) {
      case AND:
        return left.evaluateBoolean(context) && right.evaluateBoolean(context);
      case OR:
        return left.evaluateBoolean(context) || right.evaluateBoolean(context);
      default:
        throw new IllegalEnumConstantException(operator);
    }
  }

  @Override
  public final boolean matches(EvaluationContext context) {
    switch (operator) {
      case AND:
        // Same short-circuit rule as evaluateBoolean, applied to matches.
        return left.matches(context) && right.matches(context);
      case OR:
        return left.matches(context) || right.matches(context);
      default:
        throw new IllegalEnumConstantException(operator);
    }
  }

  @Override
  public String dumpTree(String indent) {
    StringBuilder builder = new StringBuilder();
    // With indent "" the dump is "BooleanExpr[", the left subtree one tab deeper, a tab plus the
    // operator on its own line, the right subtree, then "]" on a new line.
    builder.append(indent).append("BooleanExpr[\n");

    builder.append(left.dumpTree(indent + "\t"));
    builder.append("\n\t").append(indent).append(operator).append("\n");
    builder.append(right.dumpTree(indent + "\t"));
    builder.append("\n").append(indent).append("]");

    return builder.toString();
  }

  @Override
  public void accept(final FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // Children are visited first, left then right, so the visitor handles this node only after its
    // rebuilt children exist.
    BooleanExpression newLeft = getVisitedBooleanExpression(visitor, this.left);
    assertSameNodeType(newLeft, FilterNodeType.BOOLEAN_EXPRESSION);
    // The new node is always-null only if both children are, and never-null only if both are; e.g.
    // a never-null left with a possibly null right gives neverNull false.
    boolean newAlwaysNull = newLeft.isAlwaysNull();
    boolean newNeverNull = newLeft.isNeverNull();

    BooleanExpression newRight = null;

    if (right != null) {
      newRight = getVisitedBooleanExpression(visitor, this.right);
      assertSameNodeType(newRight, FilterNodeType.BOOLEAN_EXPRESSION);

      newAlwaysNull = newAlwaysNull && newRight.isAlwaysNull();
      newNeverNull = newNeverNull && newRight.isNeverNull();
    }

    // The rebuilt node passes through copyTagsInto, then the visitor's own result for it is
    // returned as is.
    return visitor.visit(copyTagsInto(new BinaryBooleanExpression(newLeft, operator, newRight, newAlwaysNull, newNeverNull)));
  }

  /**
   * Always yields one BooleanExpression for a child. A single-node result is cast to BooleanTerm
   * and promoted. A BothAnyBranches split is rejoined into one binary expression. The visitor must
   * therefore produce boolean terms here.
   */
  private static BooleanExpression getVisitedBooleanExpression(final FilterNodeModifyingVisitor visitor, final BooleanExpression node) {
    Either<? extends FilterNode, BothAnyBranches> ret = node.acceptModifier(visitor);

    return ret.map(
        l -> promoteToBooleanExpression((BooleanTerm) l),
        branches -> {
          RefType leafRefType = branches.getTriggerLeafRefType();
          FilterNode child1 = branches.getChild1();
          FilterNode child2 = branches.getChild2();
          LogicalOperator wrappingOperator;

          // BOTH requires both branches to hold, ANY requires at least one of them
          if (leafRefType == RefType.BOTH) {
            wrappingOperator = LogicalOperator.AND;
          } else if (leafRefType == RefType.ANY) {
            wrappingOperator = LogicalOperator.OR;
          } else {
            // Any other trigger type, null included, is rejected because no operator can rejoin
            // the two branches.
            throw new IllegalArgumentException("Leaf type can only be BOTH or ANY.");
          }

          BooleanExpression wrappedLeft = promoteToBooleanExpression((BooleanTerm) child1);
          BooleanExpression wrappedRight = promoteToBooleanExpression((BooleanTerm) child2);
          BooleanExpression newNode = new BinaryBooleanExpression(wrappedLeft, wrappingOperator, wrappedRight);

          // The rejoined node is visited again, so the visitor also handles it; a second split at
          // this point cannot be resolved and aborts preparation with the node's tree dump.
          Either<? extends FilterNode, BothAnyBranches> newRet = newNode.acceptModifier(visitor);

          return newRet.map(l -> promoteToBooleanExpression((BooleanTerm) l),
              r -> {
                throw new FilterPreparationException("The expression gave 2 branches: " + newNode.dumpTree(""));
              });
        });
  }


  @Override
  public Stream<FilterNode> getChildren() {
    // The stream gives left before right.
    return Stream.of(left, right);
  }
}
