package oracle.pgx.filter.cast;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Converts floats to long with truncation; float and double targets go through the long result.
 */
final class FloatToLongCaster extends AbstractCaster {

  FloatToLongCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the long representation of the float value otherwise.
   */
  @Override
  public Long castToLong(EvaluationContext context) {
    Float value = leafNode.evaluateNullableFloat(context);
    if (value == null) {
      return null;
    }

    float valFloat = value;
    // NaN has no long representation
    if (Float.isNaN(value)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_CAST_NUMBER", new Object[] {value}));
    }
    // Near 2^63 the 1.0f offset is lost to rounding, so this rejects floats whose magnitude
    // reaches the long limits.
    if ((valFloat - 1.0f <= Long.MIN_VALUE) || (valFloat + 1.0f >= Long.MAX_VALUE)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_CAST_RANGE",
          new Object[] {leafNode.evaluateNullableFloat(context), PropertyType.LONG}));
    }

    return (long) valFloat;
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the float representation of the long value otherwise.
   */
  @Override
  public Float castToFloat(EvaluationContext context) {
    // Truncated first, so 2.5f yields 2.0f.
    final Long result = castToLong(context);
    if (result == null) {
      return null;
    }
    return result.floatValue();
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the double representation of the long value otherwise.
   */
  @Override
  public Double castToDouble(EvaluationContext context) {
    final Long result = castToLong(context);
    if (result == null) {
      return null;
    }
    return result.doubleValue();
  }

}
