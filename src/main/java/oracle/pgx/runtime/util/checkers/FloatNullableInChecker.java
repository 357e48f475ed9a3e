/*
 * Float IN test whose evaluateUnsureIn gives only true or null. It returns null for a null value
 * and for a value not in the set, and true on a hit.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.floats.FloatSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class FloatNullableInChecker extends AbstractInChecker {

  private final FloatSet inValues;

  public FloatNullableInChecker(FloatSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    float val = leafNode.evaluateFloat(evaluationContext);
    boolean returnVal = (inValues.contains(val));
    // The primitive boolean type cannot hold null, so a miss gives false here.
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Float val = leafNode.evaluateNullableFloat(evaluationContext);
    if (val == null) {
      return null;
    }
    boolean returnVal = (inValues.contains(val));
    // A miss maps to null, not false. For example, with set {2.5f}, 1.0f gives null and 2.5f gives
    // true.
    return (returnVal ? true : null);
  }
}
