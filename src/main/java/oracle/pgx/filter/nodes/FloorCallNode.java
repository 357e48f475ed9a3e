package oracle.pgx.filter.nodes;

import oracle.pgx.common.util.function.TriFunction;

/**
 * Corresponds to a call to the Floor function.
 */
public class FloorCallNode extends UnaryMathFunctionNode {

  public FloorCallNode(LeafNode leafNode) {
    super(leafNode);
  }

  public FloorCallNode(LeafNode leafNode, boolean alwaysNull, boolean neverNull) {
    super(leafNode, alwaysNull, neverNull);
  }

  @Override
  protected TriFunction<LeafNode, Boolean, Boolean, UnaryMathFunctionNode> buildUnaryMathFunctionNode() {
    // Lets the shared base class rebuild this concrete node type during rewriting.
    return (leafNode, alwaysNull, neverNull) -> new FloorCallNode(leafNode, alwaysNull, neverNull);
  }

  @Override
  public FloorCallNode clone() {
    // Only the operand is cloned; the null flags go back to false.
    return new FloorCallNode(leafNode.clone());
  }

  @Override
  public String getFunctionName() {
    return "Floor";
  }

  @Override
  public String getNameForDump() {
    return "FloorCall";
  }

  @Override
  public double applyMathFunction(double val) {
    // Rounds toward negative infinity, for example -2.5 gives -3.0.
    return Math.floor(val);
  }

  @Override
  public float applyMathFunction(float val) {
    // Math.floor works on doubles; a float widens exactly, so narrowing back keeps the value, for
    // example 2.9f gives 2.0f.
    return (float) Math.floor(val);
  }

  @Override
  public int applyMathFunction(int val) {
    // Integers are already whole numbers, so floor returns them unchanged.
    return val;
  }

  @Override
  public long applyMathFunction(long val) {
    // Longs are whole numbers, so they are returned unchanged.
    return val;
  }
}
