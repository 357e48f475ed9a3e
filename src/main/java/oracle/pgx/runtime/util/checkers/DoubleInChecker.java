/*
 * Tests whether a double leaf value is in a set of listed values. The unsure form returns null for
 * a null value and true or false otherwise.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.doubles.DoubleSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class DoubleInChecker extends AbstractInChecker {

  private final DoubleSet inValues;

  public DoubleInChecker(DoubleSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    double val = leafNode.evaluateDouble(evaluationContext);
    boolean returnVal = (inValues.contains(val));
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Double val = leafNode.evaluateNullableDouble(evaluationContext);
    if (val == null) {
      return null;
    }
    // The cast unboxes the value, so the primitive contains(double) overload is chosen instead of
    // contains(Object).
    boolean returnVal = (inValues.contains((double) val));
    return returnVal;
  }
}
