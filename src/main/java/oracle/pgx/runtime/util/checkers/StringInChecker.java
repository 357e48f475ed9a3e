/*
 * Tests whether a leaf node's string belongs to a fixed set. The strict form returns a boolean.
 * The null-aware form returns null for an absent string, and otherwise true or false.
 */
package oracle.pgx.runtime.util.checkers;

import java.util.Set;

import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.LeafNode;

public final class StringInChecker extends AbstractInChecker {

  /**
   * The set is raw, so a match depends only on the stored elements' equals against the evaluated
   * string.
   */
  private final Set inValues;

  public StringInChecker(Set inValues) {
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
    return returnVal;
  }

}
