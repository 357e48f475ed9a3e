/*
 * Reports whether a leaf node's value, evaluated as a nullable string, is absent and so compares
 * equal to null.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class StringNullChecker extends AbstractNullChecker {

  @Override
  public final boolean isNull(EvaluationContext context, LeafNode leafNode) {
    return leafNode.evaluateNullableString(context) == null;
  }

}
