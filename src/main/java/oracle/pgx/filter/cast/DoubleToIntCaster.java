package oracle.pgx.filter.cast;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Converts doubles to int, truncating toward zero; the other numeric targets go through the int
 * result.
 */
final class DoubleToIntCaster extends AbstractCaster {

  DoubleToIntCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the integer representation of the double value otherwise.
   */
  @Override
  public Integer castToInt(EvaluationContext context) {
    Double value = leafNode.evaluateNullableDouble(context);
    if (value == null) {
      return null;
    }
    // NaN is checked first because every comparison with NaN is false and would slip past the
    // range check.
    double valDouble = value;
    // NaN has no integer representation
    if (Double.isNaN(value)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_CAST_NUMBER", new Object[] {value}));
    }
    // Only values outside the int range are rejected.
    if ((valDouble < Integer.MIN_VALUE) || (valDouble > Integer.MAX_VALUE)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_CAST_RANGE",
          new Object[] {leafNode.evaluateNullableDouble(context), PropertyType.INTEGER}));
    }
    // Truncates toward zero: 3.9 becomes 3 and -3.9 becomes -3.
    return (int) valDouble;
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the long representation of the integer value otherwise.
   */
  @Override
  public Long castToLong(EvaluationContext context) {
    // Shares castToInt's NaN and range failures.
    final Integer result = castToInt(context);
    if (result == null) {
      return null;
    }
    return result.longValue();
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the float representation of the integer value otherwise.
   */
  @Override
  public Float castToFloat(EvaluationContext context) {
    final Integer result = castToInt(context);
    if (result == null) {
      return null;
    }
    return result.floatValue();
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the double representation of the integer value otherwise.
   */
  @Override
  public Double castToDouble(EvaluationContext context) {
    final Integer result = castToInt(context);
    if (result == null) {
      return null;
    }
    return result.doubleValue();
  }

}
