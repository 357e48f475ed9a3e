package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Uses Double.toString, so large or tiny values appear in exponent form such as 1.0E10.
 */
final class DoubleToStringCaster extends AbstractCaster {

  DoubleToStringCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the String representation of the double value otherwise.
   */
  @Override
  public String castToString(EvaluationContext context) {
    Double value = leafNode.evaluateNullableDouble(context);
    if (value == null) {
      return null;
    }
    return value.toString();
  }

}
