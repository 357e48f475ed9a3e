/*
 * Base for tests of whether a leaf node's value is in a fixed set. evaluateIn returns a plain
 * boolean, while evaluateUnsureIn returns a Boolean that can be null.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public abstract class AbstractInChecker {
  public abstract boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode);

  public abstract Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode);
}
