package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Identity caster for floats; castToDouble widens the same value.
 */
final class FloatToFloatCaster extends AbstractCaster {

  FloatToFloatCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the float value otherwise.
   */
  @Override
  public Float castToFloat(EvaluationContext context) {
    return leafNode.evaluateNullableFloat(context);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the double representation of the float value otherwise.
   */
  @Override
  public Double castToDouble(EvaluationContext context) {
    // Widening is exact, but the double shows the float's binary value, e.g. 0.1f gives about
    // 0.10000000149.
    final Float result = castToFloat(context);
    if (result == null) {
      return null;
    }
    return result.doubleValue();
  }

}
