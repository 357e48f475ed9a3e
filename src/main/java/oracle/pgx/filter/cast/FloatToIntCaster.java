package oracle.pgx.filter.cast;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Converts floats to int, truncating toward zero; other numeric targets go through the int result.
 */
final class FloatToIntCaster extends AbstractCaster {

  FloatToIntCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the integer representation of the float value otherwise.
   */
  @Override
  public Integer castToInt(EvaluationContext context) {
    Float value = leafNode.evaluateNullableFloat(context);
    if (value == null) {
      return null;
    }
    float valFloat = value;
    // NaN has no integer representation
    if (Float.isNaN(value)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_CAST_NUMBER", new Object[] {value}));
    }
    // A float has only 24 bits of mantissa, so near 2^31 adding 1.0f changes nothing; the test
    // then rejects anything at or beyond about 2^31 in magnitude.
    if ((valFloat - 1.0f <= Integer.MIN_VALUE) || (valFloat + 1.0f >= Integer.MAX_VALUE)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_CAST_RANGE",
          new Object[] {leafNode.evaluateNullableFloat(context), PropertyType.INTEGER}));
    }

    // Truncates toward zero: 7.8f becomes 7.
    return (int) valFloat;
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the long representation of the integer value otherwise.
   */
  @Override
  public Long castToLong(EvaluationContext context) {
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
