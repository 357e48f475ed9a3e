package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Widening float to double is exact; null passes through.
 */
final class FloatToDoubleCaster extends AbstractCaster {

  FloatToDoubleCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the double representation of the float value otherwise.
   */
  @Override
  public Double castToDouble(EvaluationContext context) {
    Float value = leafNode.evaluateNullableFloat(context);
    if (value == null) {
      return null;
    }
    return value.doubleValue();
  }

}
