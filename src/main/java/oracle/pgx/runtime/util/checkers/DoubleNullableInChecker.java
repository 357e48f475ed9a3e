/*
 * Double IN test whose evaluateUnsureIn gives only true or null. It returns null for a null value
 * and for a value not in the set, and true on a hit.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.doubles.DoubleSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class DoubleNullableInChecker extends AbstractInChecker {

  private final DoubleSet inValues;

  public DoubleNullableInChecker(DoubleSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    double val = leafNode.evaluateDouble(evaluationContext);
    boolean returnVal = (inValues.contains(val));
    // The primitive boolean type cannot hold null, so a miss gives false here.
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Double val = leafNode.evaluateNullableDouble(evaluationContext);
    if (val == null) {
      return null;
    }
    boolean returnVal = (inValues.contains(val));
    // A miss maps to null, not false. For example, with set {1.5}, 2.0 gives null and 1.5 gives
    // true.
    return (returnVal ? true : null);
  }
}
