/*
 * Rounds the single numeric operand of a filter expression. Floating values go through Math.round,
 * while int and long values come back unchanged because they are already whole. The factory lambda
 * lets the parent class rebuild a node of this kind with new null flags.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.util.function.TriFunction;

public class RoundCallNode extends UnaryMathFunctionNode {

  public RoundCallNode(LeafNode leafNode) {
    super(leafNode);
  }

  public RoundCallNode(LeafNode leafNode, boolean alwaysNull, boolean neverNull) {
    super(leafNode, alwaysNull, neverNull);
  }

  @Override
  protected TriFunction<LeafNode, Boolean, Boolean, UnaryMathFunctionNode> buildUnaryMathFunctionNode() {
    return (leafNode, alwaysNull, neverNull) -> new RoundCallNode(leafNode, alwaysNull, neverNull);
  }

  @Override
  public RoundCallNode clone() {
    return new RoundCallNode(leafNode.clone());
  }

  @Override
  public String getFunctionName() {
    return "Round";
  }

  @Override
  public String getNameForDump() {
    return "RoundCall";
  }

  @Override
  public double applyMathFunction(double val) {
    // Math.round(double) yields a long that widens back to double, and halves round toward
    // positive infinity, so 2.5 gives 3.0 and -2.5 gives -2.0.
    return Math.round(val);
  }

  @Override
  public float applyMathFunction(float val) {
    // Math.round(float) yields an int, so floats outside int range clamp to Integer.MIN_VALUE or
    // Integer.MAX_VALUE before widening back to float.
    return Math.round(val);
  }

  @Override
  public int applyMathFunction(int val) {
    return val;
  }

  @Override
  public long applyMathFunction(long val) {
    return val;
  }
}
