/*
 * Date IN test on int-encoded dates whose evaluateUnsureIn gives only true or null. It returns
 * null for a null date and for a date not in the set.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.ints.IntSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class LocalDateNullableInChecker extends AbstractInChecker {

  /**
   * Holds dates in the int form that evaluateLocalDate returns.
   */
  private final IntSet inValues;

  public LocalDateNullableInChecker(IntSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    int val = leafNode.evaluateLocalDate(evaluationContext);
    boolean returnVal = (inValues.contains(val));
    // The primitive boolean type cannot hold null, so a miss gives false here.
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Integer val = leafNode.evaluateNullableLocalDate(evaluationContext);
    if (val == null) {
      return null;
    }
    boolean returnVal = (inValues.contains(val));
    // A miss maps to null instead of false; a hit gives true.
    return (returnVal ? true : null);
  }
}
