/*
 * Reports whether a leaf node's value, evaluated as a nullable int-encoded time, is absent.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class TimeNullChecker extends AbstractNullChecker {

  @Override
  public final boolean isNull(EvaluationContext context, LeafNode leafNode) {
    return leafNode.evaluateNullableTime(context) == null;
  }

}
