package oracle.pgx.filter.cast;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Converts doubles to long with truncation; float and double targets go through the long result.
 */
final class DoubleToLongCaster extends AbstractCaster {

  DoubleToLongCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the long representation of the double value otherwise.
   */
  @Override
  public Long castToLong(EvaluationContext context) {
    Double value = leafNode.evaluateNullableDouble(context);
    if (value == null) {
      return null;
    }
    double valDouble = value;
    // NaN has no long representation
    if (Double.isNaN(value)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_CAST_NUMBER", new Object[] {value}));
    }
    // Near 2^63 a double cannot represent a change of 1, so adding or subtracting 1.0 leaves the
    // value unchanged; the test effectively rejects values at or beyond the long limits.
    if ((valDouble - 1.0d <= Long.MIN_VALUE) || (valDouble + 1.0d >= Long.MAX_VALUE)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_CAST_RANGE",
          new Object[] {leafNode.evaluateNullableDouble(context), PropertyType.LONG}));
    }
    return (long) valDouble;
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the float representation of the long value otherwise.
   */
  @Override
  public Float castToFloat(EvaluationContext context) {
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
    // The result is truncated first, so 2.7 yields 2.0.
    final Long result = castToLong(context);
    if (result == null) {
      return null;
    }
    return result.doubleValue();
  }

}
