package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Uses Float.toString, so large values appear in exponent form such as 1.0E10.
 */
final class FloatToStringCaster extends AbstractCaster {

  FloatToStringCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the String representation of the float value otherwise.
   */
  @Override
  public String castToString(EvaluationContext context) {
    Float value = leafNode.evaluateNullableFloat(context);
    if (value == null) {
      return null;
    }
    return value.toString();
  }

}
