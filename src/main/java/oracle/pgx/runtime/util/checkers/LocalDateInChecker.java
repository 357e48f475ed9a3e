/*
 * Tests whether a leaf node's date, as the int that evaluateLocalDate returns, is in an IntSet.
 * The unsure form returns null for a null date and true or false otherwise.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.ints.IntSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class LocalDateInChecker extends AbstractInChecker {

  /**
   * Must hold dates in the same int form that evaluateLocalDate produces, since membership is
   * plain int equality.
   */
  private final IntSet inValues;

  public LocalDateInChecker(IntSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    int val = leafNode.evaluateLocalDate(evaluationContext);
    boolean returnVal = (inValues.contains(val));
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext evaluationContext, LeafNode leafNode) {
    Integer val = leafNode.evaluateNullableLocalDate(evaluationContext);
    if (val == null) {
      return null;
    }
    boolean returnVal = (inValues.contains((int) val));
    return returnVal;
  }
}
