package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Only castToString is supported; the null check keeps a null leaf from being unboxed.
 */
final class BooleanToStringCaster extends AbstractCaster {

  BooleanToStringCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the String representation of the boolean value otherwise.
   */
  @Override
  public String castToString(EvaluationContext context) {
    Boolean value = leafNode.evaluateNullableBoolean(context);
    if (value == null) {
      return null;
    }
    // Always the lowercase literals "true" or "false".
    return value ? "true" : "false";
  }

}
