/*
 * Wraps Java's Math.abs as a unary math node, with one overload per numeric type. The base class
 * calls buildUnaryMathFunctionNode to rebuild an Abs node around a new leaf, and calls
 * applyMathFunction to compute the value.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.util.function.TriFunction;

/**
 * Node for the Abs method call
 *
 */
public class AbsCallNode extends UnaryMathFunctionNode {

  public AbsCallNode(final LeafNode prop) {
    super(prop);
  }

  public AbsCallNode(final LeafNode prop, final boolean alwaysNull, final boolean neverNull) {
    super(prop, alwaysNull, neverNull);
  }

  @Override
  protected TriFunction<LeafNode, Boolean, Boolean, UnaryMathFunctionNode> buildUnaryMathFunctionNode() {
    // Factory that rebuilds a node of this same kind from a leaf and its two null flags.
    return (leaf, alwaysNull, neverNull) -> new AbsCallNode(leaf, alwaysNull, neverNull);
  }

  @Override
  public AbsCallNode clone() {
    // The copy gets a clone of the leaf, not the same leaf instance.
    return new AbsCallNode(leafNode.clone());
  }

  @Override
  public String getFunctionName() {
    return "Abs";
  }

  @Override
  public String getNameForDump() {
    return "AbsCall";
  }

  @Override
  public double applyMathFunction(final double val) {
    return Math.abs(val);
  }

  @Override
  public float applyMathFunction(final float val) {
    return Math.abs(val);
  }

  @Override
  public int applyMathFunction(final int val) {
    // Math.abs returns Integer.MIN_VALUE unchanged, because its positive value does not fit in an
    // int.
    return Math.abs(val);
  }

  @Override
  public long applyMathFunction(final long val) {
    // The same limit applies to long: Math.abs(Long.MIN_VALUE) stays negative.
    return Math.abs(val);
  }

}
