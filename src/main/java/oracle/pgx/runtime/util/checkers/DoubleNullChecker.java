/*
 * Reports whether the leaf node's nullable double evaluation in the given context is null.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class DoubleNullChecker extends AbstractNullChecker {
  @Override
  public final boolean isNull(EvaluationContext evaluationContext, LeafNode leafNode) {
    return leafNode.evaluateNullableDouble(evaluationContext) == null;
  }
}
