/*
 * Tests whether a boolean leaf value is in an IN list. The list is reduced to two flags that say
 * whether it holds false and whether it holds true.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class BooleanInChecker extends AbstractInChecker {

  private final boolean containsFalse;

  private final boolean containsTrue;

  public BooleanInChecker(boolean containsFalse, boolean containsTrue) {
    this.containsFalse = containsFalse;
    this.containsTrue = containsTrue;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    boolean val = leafNode.evaluateBoolean(evaluationContext);
    // With only containsTrue set, true gives true and false gives false.
    boolean returnVal = (val && containsTrue) || (!val && containsFalse);
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Boolean val = leafNode.evaluateNullableBoolean(evaluationContext);
    // A null value gives null, not false, so the caller can tell an unknown value from a miss.
    if (val == null) {
      return null;
    }
    boolean bVal = val;
    boolean returnVal = (bVal && containsTrue) || (!bVal && containsFalse);
    return returnVal;
  }
}
