/*
 * Reports whether a leaf node's timestamp-with-timezone value is absent, by evaluating it in
 * nullable form and comparing the result to null.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class TimestampWithTimezoneNullChecker extends AbstractNullChecker {

  @Override
  public final boolean isNull(EvaluationContext context, LeafNode leafNode) {
    return leafNode.evaluateNullableTimestampWithTimezone(context) == null;
  }

}
