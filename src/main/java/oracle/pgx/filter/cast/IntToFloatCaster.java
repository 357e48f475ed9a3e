package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Ints above 2^24 in magnitude may round: 16777217 becomes 16777216.0.
 */
final class IntToFloatCaster extends AbstractCaster {

  IntToFloatCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the float representation of the int value otherwise.
   */
  @Override
  public Float castToFloat(EvaluationContext context) {
    Integer value = leafNode.evaluateNullableInt(context);
    if (value == null) {
      return null;
    }
    return value.floatValue();
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the double representation of the float value otherwise.
   */
  @Override
  public Double castToDouble(EvaluationContext context) {
    final Float result = castToFloat(context);
    if (result == null) {
      return null;
    }
    return result.doubleValue();
  }

}
