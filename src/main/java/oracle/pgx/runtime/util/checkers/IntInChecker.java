/*
 * Tests whether an int leaf value is in a set of listed values. The unsure form returns null for a
 * null value and true or false otherwise.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.ints.IntSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class IntInChecker extends AbstractInChecker {

  private final IntSet inValues;

  public IntInChecker(IntSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    int val = leafNode.evaluateInt(evaluationContext);
    boolean returnVal = (inValues.contains(val));
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Integer val = leafNode.evaluateNullableInt(evaluationContext);
    if (val == null) {
      return null;
    }
    // The cast unboxes the value, so the primitive contains(int) overload is chosen instead of
    // contains(Object).
    boolean returnVal = (inValues.contains((int) val));
    return returnVal;
  }
}
