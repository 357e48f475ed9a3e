/*
 * Tests whether a leaf node's timestamp, read as a long, belongs to a fixed long set. The
 * null-aware form returns null for an absent timestamp, and otherwise true or false.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.longs.LongSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class TimestampInChecker extends AbstractInChecker {

  /**
   * The set must hold timestamps in the same long form that the timestamp evaluation produces, or
   * no value will match.
   */
  private final LongSet inValues;

  public TimestampInChecker(LongSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext context, LeafNode leafNode) {
    long val = leafNode.evaluateTimestamp(context);
    boolean returnVal = inValues.contains(val);
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext context, LeafNode leafNode) {
    Long val = leafNode.evaluateNullableTimestamp(context);
    if (val == null) {
      return null;
    }

    // Unboxing selects the primitive contains(long).
    boolean returnVal = inValues.contains((long) val);
    return returnVal;
  }

}
