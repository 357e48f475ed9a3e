package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Every int is exactly representable as a double; null passes through.
 */
final class IntToDoubleCaster extends AbstractCaster {

  IntToDoubleCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the double representation of the int value otherwise.
   */
  @Override
  public Double castToDouble(EvaluationContext context) {
    Integer value = leafNode.evaluateNullableInt(context);
    if (value == null) {
      return null;
    }
    return value.doubleValue();
  }
}
