/*
 * Tests whether a leaf node's time, read as an int, belongs to a fixed int set. The null-aware
 * form returns null for an absent time, and otherwise true or false.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.ints.IntSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class TimeInChecker extends AbstractInChecker {

  /**
   * The set must hold times in the same int form that the leaf node's time evaluation produces, or
   * no value will match.
   */
  private final IntSet inValues;

  public TimeInChecker(IntSet inValues) {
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

    // Unboxing selects the int set's primitive contains.
    boolean returnVal = inValues.contains((int) val);
    return returnVal;
  }

}
