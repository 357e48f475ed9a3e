package oracle.pgx.filter.nodes;

import java.util.stream.Stream;

/**
 * Interface for filter nodes that have one operand.
 *
 */
public interface UnaryOperatorFilterNode extends FilterNode {
  /**
   * Returns the single operand of the node.
   *
   * @return The operand
   */
  LeafNode getOperand();

  @Override
  default Stream<FilterNode> getChildren() {
    // Every unary node has exactly one child, the operand, so implementers only need to define
    // getOperand.
    return Stream.of(getOperand());
  }
}
