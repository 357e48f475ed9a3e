/*
 * Reports whether a leaf node's value, evaluated as a nullable long-encoded timestamp, is absent
 * and so equals null.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class TimestampNullChecker extends AbstractNullChecker {

  @Override
  public final boolean isNull(EvaluationContext context, LeafNode leafNode) {
    return leafNode.evaluateNullableTimestamp(context) == null;
  }

}
