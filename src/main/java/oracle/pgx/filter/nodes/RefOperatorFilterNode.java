/*
 * Unary operators whose single operand is a reference leaf.
 */
package oracle.pgx.filter.nodes;

public interface RefOperatorFilterNode extends UnaryOperatorFilterNode {

  RefNode getRefNode();

  @Override
  default LeafNode getOperand() {
    return getRefNode();
  }
}
