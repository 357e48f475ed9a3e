/*
 * Boolean IN test over the same two flags, whose evaluateUnsureIn gives only true or null and
 * never false. It returns null for a null value and also for a miss.
 */
package oracle.pgx.runtime.util.checkers;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class BooleanNullableInChecker extends AbstractInChecker {

  private final boolean containsFalse;

  private final boolean containsTrue;

  /**
   * The flags mark which of the two boolean values appear in the list.
   */
  public BooleanNullableInChecker(boolean containsFalse, boolean containsTrue) {
    this.containsFalse = containsFalse;
    this.containsTrue = containsTrue;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    boolean val = leafNode.evaluateBoolean(evaluationContext);
    boolean returnVal = (val && containsTrue) || (!val && containsFalse);
    // A miss gives false here, since the primitive return type cannot hold null.
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Boolean val = leafNode.evaluateNullableBoolean(evaluationContext);
    if (val == null) {
      return null;
    }
    boolean bVal = val;
    boolean returnVal = (bVal && containsTrue) || (!bVal && containsFalse);
    // With only containsTrue set, true gives true, while false gives null rather than false.
    return (returnVal ? true : null);
  }
}
