package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;

/**
 * A comparison between two expression nodes resulting in a boolean expression. A typed compare
 * expression can have optional info if the left or right hand side can be null.
 *
 */
public abstract class TypedCompareExpression extends CompareExpression {

  protected final ComparisonOperator comparisonOperator;
  protected final ValueType valueType;

  /**
   * Constructs a new instance.
   *
   * @param left The left hand side
   * @param right The right hand side
   * @param comparisonOperator The operator
   * @param valueType The value type
   */
  protected TypedCompareExpression(LeafNode left, LeafNode right,
      ComparisonOperator comparisonOperator, ValueType valueType) {
    this(left, right, comparisonOperator, valueType, false, false);
  }

  /**
   * Constructs a new instance.
   *
   * @param left The left hand side
   * @param right The right hand side
   * @param comparisonOperator The operator
   * @param valueType The value type
   * @param alwaysNull If this expression is always {@code null}
   * @param neverNull If this expression is never {@code null}
   */
  protected TypedCompareExpression(LeafNode left, LeafNode right,
      ComparisonOperator comparisonOperator, ValueType valueType, boolean alwaysNull,
      boolean neverNull) {
    super(left, right, alwaysNull, neverNull);
    this.comparisonOperator = comparisonOperator;
    this.valueType = valueType;
  }

  /**
   * Only a definite true matches; both false and null (unsure) give false.
   */
  @Override
  public boolean unsureMatches(EvaluationContext context) {
    return Boolean.TRUE.equals(evaluateUnsureBoolean(context));
  }

  /**
   * Static so subclasses and other code can build the same dump label from a type alone, for
   * example "TypedCompare<INTEGER>".
   */
  static final String getDumpTreeType(ValueType valueType) {
    return "TypedCompare<" + valueType + ">";
  }

  @Override
  public final String dumpTree(String indent) {
    StringBuilder builder = new StringBuilder();
    builder.append(indent).append(getDumpTreeType(getValueType())).append("[\n");
    builder.append(left.dumpTree(indent + "\t"));
    builder.append("\n");
    builder.append(indent).append("\t").append(getOperator());
    builder.append("\n");
    builder.append(right.dumpTree(indent + "\t"));
    builder.append("\n");
    builder.append(indent).append("]");
    return builder.toString();
  }

  protected final ValueType getValueType() {
    return valueType;
  }

  @Override
  public final ComparisonOperator getOperator() {
    return comparisonOperator;
  }
}
