/*
 * Tests whether a leaf node's long value belongs to a fixed set of longs. The strict form returns
 * a plain boolean. The null-aware form returns null when the value is absent, and otherwise true
 * or false.
 */
package oracle.pgx.runtime.util.checkers;

import it.unimi.dsi.fastutil.longs.LongSet;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class LongInChecker extends AbstractInChecker {

  private final LongSet inValues;

  public LongInChecker(LongSet inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext context, LeafNode leafNode) {
    long val = leafNode.evaluateLong(context);
    boolean returnVal = inValues.contains(val);
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext context, LeafNode leafNode) {
    Long val = leafNode.evaluateNullableLong(context);
    if (val == null) {
      return null;
    }
    // Unboxing selects the set's primitive contains(long) rather than its boxed overload.
    boolean returnVal = inValues.contains((long) val);
    return returnVal;
  }

}
