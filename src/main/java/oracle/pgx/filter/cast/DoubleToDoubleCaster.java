package oracle.pgx.filter.cast;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

/**
 * Identity caster for doubles; null passes through.
 */
final class DoubleToDoubleCaster extends AbstractCaster {

  DoubleToDoubleCaster(LeafNode leafNode) {
    super(leafNode);
  }

  /**
   * {@inheritDoc}
   *
   * @return null if the leaf is evaluated as null and the double value otherwise.
   */
  @Override
  public Double castToDouble(EvaluationContext context) {
    return leafNode.evaluateNullableDouble(context);
  }

}
