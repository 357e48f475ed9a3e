/*
 * Tests whether a float leaf value is in a set of listed values. The unsure form returns null for
 * a null value and true or false otherwise.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.floats.FloatSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class FloatInChecker extends AbstractInChecker {

  private final FloatSet inValues;

  public FloatInChecker(FloatSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    float val = leafNode.evaluateFloat(evaluationContext);
    boolean returnVal = (inValues.contains(val));
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Float val = leafNode.evaluateNullableFloat(evaluationContext);
    if (val == null) {
      return null;
    }
    // The cast unboxes the value, so the primitive contains(float) overload is chosen instead of
    // contains(Object).
    boolean returnVal = (inValues.contains((float) val));
    return returnVal;
  }
}
