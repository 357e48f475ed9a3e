package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Narrows doubles to float; values beyond float range become infinity by Java's conversion rules.
 */
final class DoubleToFloatCaster extends AbstractCaster {

  DoubleToFloatCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the float representation of the double value otherwise.
   */
  @Override
  public Float castToFloat(EvaluationContext context) {
    Double value = leafNode.evaluateNullableDouble(context);
    if (value == null) {
      return null;
    }
    return value.floatValue();
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the double value of the float representation otherwise.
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
