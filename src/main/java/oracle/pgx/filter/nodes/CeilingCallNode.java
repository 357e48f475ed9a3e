/*
 * Applies the ceiling function in filter expressions. Doubles and floats round up toward positive
 * infinity, while ints and longs pass through unchanged since they have no fraction; e.g. 2.1
 * gives 3.0 and -2.1 gives -2.0.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.util.function.TriFunction;

/**
 * Corresponds to a call to the Ceiling function.
 */
public class CeilingCallNode extends UnaryMathFunctionNode {

  public CeilingCallNode(LeafNode leafNode) {
    super(leafNode);
  }

  public CeilingCallNode(LeafNode leafNode, boolean alwaysNull, boolean neverNull) {
    super(leafNode, alwaysNull, neverNull);
  }

  @Override
  protected TriFunction<LeafNode, Boolean, Boolean, UnaryMathFunctionNode> buildUnaryMathFunctionNode() {
    // Builder that rebuilds a node from a child and null flags, so a rebuilt node is again a
    // CeilingCallNode.
    return (leafNode, alwaysNull, neverNull) -> new CeilingCallNode(leafNode, alwaysNull, neverNull);
  }

  @Override
  public CeilingCallNode clone() {
    // The clone's null flags start false.
    return new CeilingCallNode(leafNode.clone());
  }

  @Override
  public String getFunctionName() {
    return "Ceiling";
  }

  @Override
  public String getNameForDump() {
    return "CeilingCall";
  }

  @Override
  public double applyMathFunction(double val) {
    return Math.ceil(val);
  }

  @Override
  public float applyMathFunction(float val) {
    // Math.ceil works on double, so the float is widened, rounded and narrowed back.
    return (float) Math.ceil(val);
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
