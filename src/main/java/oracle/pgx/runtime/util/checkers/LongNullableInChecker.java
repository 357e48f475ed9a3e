/*
 * Tests long values against a fixed set, as the plain long in-checker does, except that the
 * null-aware form never answers false. It gives true on a match, and null on a miss or an absent
 * value.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.longs.LongSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class LongNullableInChecker extends AbstractInChecker {

  private final LongSet inValues;

  public LongNullableInChecker(LongSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext context, LeafNode leafNode) {
    long val = leafNode.evaluateLong(context);
    boolean returnVal = inValues.contains(val);
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext context, LeafNode leafNode) {
    Long val = leafNode.evaluateNullableLong(context);
    if (val == null) {
      return null;
    }
    boolean returnVal = inValues.contains((long) val);
    // A miss becomes null rather than false, so a value outside the set stays unknown instead of
    // failing outright.
    return returnVal ? true : null;
  }

}
