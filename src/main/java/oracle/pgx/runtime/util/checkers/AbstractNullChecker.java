/*
 * Base for tests that report whether a leaf node evaluates to null in a context.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public abstract class AbstractNullChecker {
  public abstract boolean isNull(EvaluationContext evaluationContext, LeafNode leafNode);
}
