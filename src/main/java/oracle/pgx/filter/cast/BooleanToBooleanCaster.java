package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Identity caster for booleans; only castToBoolean is supported, every other target throws from
 * the base class.
 */
final class BooleanToBooleanCaster extends AbstractCaster {

  BooleanToBooleanCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the boolean value otherwise.
   */
  @Override
  public Boolean castToBoolean(EvaluationContext context) {
    // Passes null through unchanged.
    return leafNode.evaluateNullableBoolean(context);
  }

}
