/*
 * Reports whether a leaf node's value, evaluated as a nullable long, is absent.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class LongNullChecker extends AbstractNullChecker {

  @Override
  public final boolean isNull(EvaluationContext context, LeafNode leafNode) {
    return leafNode.evaluateNullableLong(context) == null;
  }

}
