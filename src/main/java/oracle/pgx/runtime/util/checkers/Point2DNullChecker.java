/*
 * Reports whether a leaf node's point value is absent, by evaluating it in nullable form and
 * comparing the result to null.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class Point2DNullChecker extends AbstractNullChecker {

  @Override
  public final boolean isNull(EvaluationContext context, LeafNode leafNode) {
    return leafNode.evaluateNullablePoint2D(context) == null;
  }

}
