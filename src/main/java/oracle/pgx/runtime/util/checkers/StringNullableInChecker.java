/*
 * Tests strings against a fixed set, as the plain string in-checker does, except that the
 * null-aware form never answers false. It gives true on a match, and null on a miss or an absent
 * string.
 */
package oracle.pgx.runtime.util.checkers;

import java.util.Set;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class StringNullableInChecker extends AbstractInChecker {

  private final Set inValues;

  public StringNullableInChecker(Set inValues) {
    this.inValues = inValues;
  }

  @Override
  public final boolean evaluateIn(EvaluationContext context, LeafNode leafNode) {
    String val = leafNode.evaluateString(context);
    boolean returnVal = inValues.contains(val);
    return returnVal;
  }

  @Override
  public final Boolean evaluateUnsureIn(EvaluationContext context, LeafNode leafNode) {
    String val = leafNode.evaluateNullableString(context);
    if (val == null) {
      return null;
    }
    boolean returnVal = inValues.contains(val);
    // A miss becomes null, not false, so a string outside the set stays unknown.
    return returnVal ? true : null;
  }

}
