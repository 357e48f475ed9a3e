/*
 * Int IN test whose evaluateUnsureIn gives only true or null. It returns null for a null value and
 * for a value not in the set, and true on a hit.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.ints.IntSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class IntNullableInChecker extends AbstractInChecker {

  private final IntSet inValues;

  public IntNullableInChecker(IntSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    int val = leafNode.evaluateInt(evaluationContext);
    boolean returnVal = (inValues.contains(val));
    // A primitive boolean cannot carry null, so a miss gives false here.
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Integer val = leafNode.evaluateNullableInt(evaluationContext);
    if (val == null) {
      return null;
    }
    boolean returnVal = (inValues.contains(val));
    // A miss maps to null, not false. For example, with set {3, 7}, 7 gives true and 5 gives null.
    return (returnVal ? true : null);
  }
}
