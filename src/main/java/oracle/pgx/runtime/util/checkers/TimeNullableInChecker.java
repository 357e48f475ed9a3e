/*
 * Tests int-encoded times against a fixed set, with the null-aware form never answering false. It
 * gives true on a match, and null on a miss or an absent time.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.ints.IntSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class TimeNullableInChecker extends AbstractInChecker {

  private final IntSet inValues;

  public TimeNullableInChecker(IntSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext context, LeafNode leafNode) {
    int val = leafNode.evaluateTime(context);
    boolean returnVal = inValues.contains(val);
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext context, LeafNode leafNode) {
    Integer val = leafNode.evaluateNullableTime(context);
    if (val == null) {
      return null;
    }
    boolean returnVal = inValues.contains((int) val);
    // A miss becomes null rather than false, leaving a non-member time unknown.
    return returnVal ? true : null;
  }

}
