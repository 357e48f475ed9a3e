package oracle.pgx.filter.nodes;

/**
 * Boolean terms are the building blocks of a boolean expression.
 */
public interface BooleanTerm extends LeafNode, Cloneable {
  /**
   * The return type is narrowed so that clones stay usable as terms.
   */
  @Override
  BooleanTerm clone();

  /**
   * Dumps this node as a tree structure and returns the result.
   */
  @Override
  String dumpTree(String indent);
}
